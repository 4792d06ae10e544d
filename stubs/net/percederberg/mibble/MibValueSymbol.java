// A small stand-in for the Mibble library (net.percederberg.mibble), written from
// its callers in com.valtarex.protocols.snmp.MibbleLoader: a symbol with a value,
// an object identifier for the MIB objects or a number for named numbers.
package net.percederberg.mibble;

public class MibValueSymbol extends MibSymbol {

    private final Mib mib;
    private final Object value;
    private final MibType type;

    MibValueSymbol(Mib mib, String name, Object value, MibType type) {
        super(name);
        this.mib = mib;
        this.value = value;
        this.type = type;
    }

    public Mib getMib() {
        return mib;
    }

    /**
     * Named numbers hold jsmiparser's bare number here, not Mibble's NumberValue.
     */
    public Object getValue() {
        return value;
    }

    public MibType getType() {
        return type;
    }
}
