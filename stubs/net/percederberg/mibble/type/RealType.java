// A small stand-in for the Mibble library (net.percederberg.mibble), written from
// its callers in com.valtarex.protocols.snmp.MibbleLoader: a REAL type; SMI
// has none, so MibLoader never builds one.
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;

public class RealType extends MibType {

    /**
     * Private, unlike Mibble's public constructor, so no RealType can be built.
     */
    private RealType() {
        super(null);
    }
}
