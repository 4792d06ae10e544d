// A small stand-in for the Mibble library (net.percederberg.mibble), written from
// its callers in com.valtarex.protocols.snmp.MibbleLoader: a SEQUENCE type
// (the type of a table entry).
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;

public class SequenceType extends MibType {

    public SequenceType(MibTypeSymbol referenceSymbol) {
        super(referenceSymbol);
    }
}
