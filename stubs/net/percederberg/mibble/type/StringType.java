// A small stand-in for the Mibble library (net.percederberg.mibble), written from
// its callers in com.valtarex.protocols.snmp.MibbleLoader: an OCTET STRING type
// with its constraint.
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;

public class StringType extends MibType {

    private final Constraint constraint;

    public StringType(MibTypeSymbol referenceSymbol, Constraint constraint) {
        super(referenceSymbol);
        this.constraint = constraint;
    }

    public Constraint getConstraint() {
        return constraint;
    }
}
