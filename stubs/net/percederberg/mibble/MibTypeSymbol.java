// A small stand-in for the Mibble library (net.percederberg.mibble), written from
// its callers in com.valtarex.protocols.snmp.MibbleLoader: the named type that a
// syntax refers to (e.g. DisplayString), as org.jsmiparser resolved it.
package net.percederberg.mibble;

public class MibTypeSymbol extends MibSymbol {

    MibTypeSymbol(String name) {
        super(name);
    }
}
