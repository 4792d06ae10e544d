// A small stand-in for the Mibble library (net.percederberg.mibble), written from
// its callers in com.valtarex.protocols.snmp.MibbleLoader: a named symbol of a MIB.
package net.percederberg.mibble;

public abstract class MibSymbol {

    private final String name;

    MibSymbol(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
