// A small stand-in for the Mibble library (net.percederberg.mibble), written from
// its callers in com.valtarex.protocols.snmp.MibbleLoader: alternative
// constraints (e.g. (1..5 | 10)).
package net.percederberg.mibble.type;

import java.util.ArrayList;

public class CompoundConstraint implements Constraint {

    private final ArrayList constraints;

    public CompoundConstraint(ArrayList constraints) {
        this.constraints = constraints;
    }

    public ArrayList getConstraintList() {
        return constraints;
    }
}
