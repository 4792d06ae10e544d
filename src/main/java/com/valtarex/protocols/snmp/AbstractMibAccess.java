/*
 * Sets out how a device's MIB is accessed: subclasses implement get, get-next and set, each
 * turning one VarBindList into an SnmpResponse over a transport of their own.
 */
package com.valtarex.protocols.snmp;

/**
 * Access to the MIB of a device: get, get-next and set of a list of variable
 * bindings, over a transport chosen by the subclass.
 */
public abstract class AbstractMibAccess
{
	public static boolean breakEarly;
	public static boolean continueOnParseError;
	public static boolean flowFlag;

	protected abstract SnmpResponse get(VarBindList varBindList);

	protected abstract SnmpResponse getNext(VarBindList varBindList);

	protected abstract SnmpResponse set(VarBindList varBindList);
}
