// A small stand-in for the Mibble library (net.percederberg.mibble), written from
// its callers in com.valtarex.protocols.snmp.MibbleLoader: the access of an
// OBJECT-TYPE, mapped by MibLoader from the access that org.jsmiparser parsed.
package net.percederberg.mibble.snmp;

public final class SnmpAccess {

    public static final SnmpAccess NOT_ACCESSIBLE = new SnmpAccess("not-accessible");
    public static final SnmpAccess ACCESSIBLE_FOR_NOTIFY = new SnmpAccess("accessible-for-notify");
    public static final SnmpAccess READ_ONLY = new SnmpAccess("read-only");
    public static final SnmpAccess READ_WRITE = new SnmpAccess("read-write");
    public static final SnmpAccess READ_CREATE = new SnmpAccess("read-create");
    public static final SnmpAccess WRITE_ONLY = new SnmpAccess("write-only");

    private final String name;

    private SnmpAccess(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
