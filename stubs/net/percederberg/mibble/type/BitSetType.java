// A small stand-in for the Mibble library (net.percederberg.mibble), written from
// its callers in com.valtarex.protocols.snmp.MibbleLoader: a BITS type
// with its named numbers and its constraint.
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;
import net.percederberg.mibble.MibValueSymbol;

public class BitSetType extends MibType {

    private final MibValueSymbol[] symbols;
    private final Constraint constraint;

    public BitSetType(MibTypeSymbol referenceSymbol, MibValueSymbol[] symbols, Constraint constraint) {
        super(referenceSymbol);
        this.symbols = symbols;
        this.constraint = constraint;
    }

    public MibValueSymbol[] getAllSymbols() {
        return symbols;
    }

    public Constraint getConstraint() {
        return constraint;
    }
}
