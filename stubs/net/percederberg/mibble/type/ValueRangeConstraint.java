// A small stand-in for the Mibble library (net.percederberg.mibble), written from
// its callers in com.valtarex.protocols.snmp.MibbleLoader: a constraint to a
// range of values.
package net.percederberg.mibble.type;

public class ValueRangeConstraint implements Constraint {

    private final Object lowerBound;
    private final Object upperBound;

    public ValueRangeConstraint(Object lowerBound, Object upperBound) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    public Object getLowerBound() {
        return lowerBound;
    }

    public Object getUpperBound() {
        return upperBound;
    }
}
