// A small stand-in for the Mibble library (net.percederberg.mibble), written from
// its callers in com.valtarex.protocols.snmp.MibbleLoader: the problems that
// org.jsmiparser reported while a MIB was loaded.
package net.percederberg.mibble;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class MibLoaderLog {

    private final List<String> entries = new ArrayList<>();

    void add(String entry) {
        entries.add(entry);
    }

    public void printTo(PrintWriter out) {
        for (String entry : entries) {
            out.println(entry);
        }
        out.flush();
    }
}
