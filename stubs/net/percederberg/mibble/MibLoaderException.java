// A small stand-in for the Mibble library (net.percederberg.mibble), written from
// its callers in com.valtarex.protocols.snmp.MibbleLoader: thrown when
// org.jsmiparser reports errors in a MIB, carrying them in its log.
package net.percederberg.mibble;

public class MibLoaderException extends Exception {

    private final MibLoaderLog log;

    MibLoaderException(String message, MibLoaderLog log) {
        super(message);
        this.log = log;
    }

    public MibLoaderLog getLog() {
        return log;
    }
}
