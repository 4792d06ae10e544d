/*
 * Holds one response's request id, error status, error index and binding list, stored as given
 * with no validation.
 */
package com.valtarex.protocols.snmp;

public class GetResponse
{
	private int requestId;
	private int errorStatus;
	private int errorIndex;
	private VarBindList varBindList;

	public GetResponse(
		VarBindList varBinds,
		int requestId,
		int errorStatus,
		int errorIndex)
	{
		this.varBindList = varBinds;
		this.requestId = requestId;
		this.errorStatus = errorStatus;
		this.errorIndex = errorIndex;
	}

	public int getRequestId()
	{
		return requestId;
	}

	public int getErrorStatus()
	{
		return errorStatus;
	}

	public int getErrorIndex()
	{
		return errorIndex;
	}

	public VarBindList getVarBindList()
	{
		// Returns the same list object passed to the constructor.
		return varBindList;
	}
}
