package com.valtarex.protocols.snmp;

/**
 * The key that grants access to the package constructors of {@link MibName}.
 */
public interface MibNameAccess
{
}
