// A small stand-in for the Mibble library (net.percederberg.mibble), written from
// its callers in com.valtarex.protocols.snmp.MibbleLoader: one element of an
// object identifier, linked to the element before it.
package net.percederberg.mibble.value;

/**
 * Unlike Mibble, no toString is defined, so a value does not print as a dotted number.
 */
public class ObjectIdentifierValue {

    private final ObjectIdentifierValue parent;
    private final int value;

    public ObjectIdentifierValue(ObjectIdentifierValue parent, int value) {
        this.parent = parent;
        this.value = value;
    }

    public ObjectIdentifierValue getParent() {
        return parent;
    }

    public int getValue() {
        return value;
    }
}
