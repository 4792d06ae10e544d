// A small stand-in for the Mibble library (net.percederberg.mibble), written from
// its callers in com.valtarex.protocols.snmp.MibbleLoader: a constraint to a
// single value.
package net.percederberg.mibble.type;

public class ValueConstraint implements Constraint {

    private final Object value;

    public ValueConstraint(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
