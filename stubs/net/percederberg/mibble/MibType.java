// A small stand-in for the Mibble library (net.percederberg.mibble), written from
// its callers in com.valtarex.protocols.snmp.MibbleLoader: the type of a symbol,
// with the named type it refers to, if any.
package net.percederberg.mibble;

public class MibType {

    private final MibTypeSymbol referenceSymbol;

    public MibType(MibTypeSymbol referenceSymbol) {
        this.referenceSymbol = referenceSymbol;
    }

    public MibTypeSymbol getReferenceSymbol() {
        return referenceSymbol;
    }
}
