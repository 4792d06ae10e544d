// A small stand-in for the Mibble library (net.percederberg.mibble), written from
// its callers in com.valtarex.protocols.snmp.MibbleLoader: one loaded MIB
// module, built by MibLoader from what org.jsmiparser parsed.
package net.percederberg.mibble;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Mib {

    private final String name;
    private final List<MibSymbol> symbols = new ArrayList<>();

    Mib(String name) {
        this.name = name;
    }

    void addSymbol(MibSymbol symbol) {
        symbols.add(symbol);
    }

    public String getName() {
        return name;
    }

    /** The symbols defined in this module (value symbols), in their order of definition. */
    public Collection getAllSymbols() {
        return symbols;
    }
}
