// A small stand-in for the Mibble library (net.percederberg.mibble), written from
// its callers in com.valtarex.protocols.snmp.MibbleLoader: a SEQUENCE OF type
// with its constraint.
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;

public class SequenceOfType extends MibType {

    private final Constraint constraint;

    public SequenceOfType(MibTypeSymbol referenceSymbol, Constraint constraint) {
        super(referenceSymbol);
        this.constraint = constraint;
    }

    public Constraint getConstraint() {
        return constraint;
    }
}
