// A small stand-in for the Mibble library (net.percederberg.mibble), written from
// its callers in com.valtarex.protocols.snmp.MibbleLoader: the access of an
// OBJECT-TYPE, mapped by MibLoader from the access that org.jsmiparser parsed.
package net.percederberg.mibble.snmp;

public final class SnmpAccess {

    public static final SnmpAccess NOT_ACCESSIBLE = new SnmpAccess();
    public static final SnmpAccess ACCESSIBLE_FOR_NOTIFY = new SnmpAccess();
    public static final SnmpAccess READ_ONLY = new SnmpAccess();
    public static final SnmpAccess READ_WRITE = new SnmpAccess();
    public static final SnmpAccess READ_CREATE = new SnmpAccess();
    public static final SnmpAccess WRITE_ONLY = new SnmpAccess();

    /**
     * Keeps no name, so toString gives Object's text, not Mibble's access keyword.
     */
    private SnmpAccess() {
    }
}
