/*
 * Holds an agent's reply as it was set at construction: the varbind list, the error status and the
 * error index.
 */
package com.valtarex.protocols.snmp;

/**
 * Encapsulates a response from an SNMP agent.
 * 
 */
public class SnmpResponse 
{
	private VarBindList varBindList = null;
	private int errorStatus;
	private int errorIndex;

	public SnmpResponse(VarBindList varBindList, int errorStatus, int errorIndex)
	{
		this.varBindList = varBindList;
		this.errorStatus = errorStatus;
		this.errorIndex = errorIndex;
	}
	
	public VarBindList getVarBindList()
	{
		return varBindList;
	}

	public int getErrorStatus()
	{
		return errorStatus;
	}

	public int getErrorIndex()
	{
		return errorIndex;
	}
	
	public boolean hasError()
	{
		// Any nonzero status counts as an error, including the local TIMEOUT and NORESOURCE codes.
		return (errorStatus != SnmpErrorStatus.NOERROR);
	}
}
