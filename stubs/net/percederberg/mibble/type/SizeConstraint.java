// A small stand-in for the Mibble library (net.percederberg.mibble), written from
// its callers in com.valtarex.protocols.snmp.MibbleLoader: a SIZE constraint,
// holding the allowed sizes as value and value range constraints.
package net.percederberg.mibble.type;

import java.util.ArrayList;

public class SizeConstraint implements Constraint {

    private final ArrayList values;

    public SizeConstraint(ArrayList values) {
        this.values = values;
    }

    public ArrayList getValues() {
        return values;
    }
}
