package com.valtarex.protocols.snmp;

/**
 * A MIB definition, the one that a {@link MibReference} refers to.
 */
public interface MibDefInterface
{
}
