package com.valtarex.protocols.snmp;

/**
 * Handed to the package constructor of SnmpRequestDispatcher by the code
 * allowed to create it.
 */
interface DispatcherAccess
{
}
