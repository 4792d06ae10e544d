// A small stand-in for the Mibble library (net.percederberg.mibble), written from
// its callers in com.valtarex.protocols.snmp.MibbleLoader: the type of a
// symbol defined by an OBJECT-TYPE, built by MibLoader from org.jsmiparser's SmiObjectType.
package net.percederberg.mibble.snmp;

import java.util.ArrayList;

import net.percederberg.mibble.MibType;

/**
 * Unlike Mibble's SnmpObjectType, it holds no units or default value, and it has no getUnits or
 * getDefaultValue.
 */
public class SnmpObjectType extends MibType {

    private final MibType syntax;
    private final SnmpAccess access;
    private final SnmpStatus status;
    private final String description;
    private final ArrayList index;

    public SnmpObjectType(MibType syntax, SnmpAccess access, SnmpStatus status, String description, ArrayList index) {
        super(null);
        this.syntax = syntax;
        this.access = access;
        this.status = status;
        this.description = description;
        this.index = index;
    }

    public MibType getSyntax() {
        return syntax;
    }

    public SnmpAccess getAccess() {
        return access;
    }

    public SnmpStatus getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    /** The index columns (ObjectIdentifierValue) of a table entry, else empty. */
    public ArrayList getIndex() {
        return index;
    }
}
