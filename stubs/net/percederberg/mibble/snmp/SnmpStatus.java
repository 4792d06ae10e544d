// A small stand-in for the Mibble library (net.percederberg.mibble), written from
// its callers in com.valtarex.protocols.snmp.MibbleLoader: the status of an
// OBJECT-TYPE, mapped by MibLoader from the status that org.jsmiparser parsed.
package net.percederberg.mibble.snmp;

/**
 * Unlike Mibble, no toString is defined, so a status prints no name.
 */
public final class SnmpStatus {

    public static final SnmpStatus MANDATORY = new SnmpStatus();
    public static final SnmpStatus OPTIONAL = new SnmpStatus();
    public static final SnmpStatus CURRENT = new SnmpStatus();
    public static final SnmpStatus DEPRECATED = new SnmpStatus();
    public static final SnmpStatus OBSOLETE = new SnmpStatus();

    private SnmpStatus() {
    }
}
