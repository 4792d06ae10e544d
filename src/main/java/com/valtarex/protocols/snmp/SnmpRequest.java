package com.valtarex.protocols.snmp;

import java.net.InetAddress;

/**
 * Handles the state of an SNMP request and response.
 * 
 */
public class SnmpRequest
{
	protected InetAddress m_addr;

	protected String m_szCommunity;

	protected int m_nTimeout;

	protected int m_nRetries;

	protected VarBindList m_vblist;

	protected int m_nRequestType;

	protected int m_nRequestId;

	protected int m_nErrorStatus;

	protected int m_nErrorIndex;

	protected boolean m_bResponse;
	
	/**
	 * V3 Additions
	 */
	protected String m_szUsername = null;
	/**
	 * Constructs an SnmpRequest to be sent off to a service
	 * 
	 * @param vblist
	 *            VarBind list to include in request
	 * @param addr
	 *            Address at which to send packet
	 * @param szCommunity
	 *            Community type (public/private)
	 * @param nReqType
	 *            Request type
	 * @param nTimeout
	 *            Timeout before resending request
	 * @param nRetries
	 *            Number of retries
	 */
	public SnmpRequest(VarBindList vblist, InetAddress addr,
			String szCommunity, int nReqType, int nTimeout, int nRetries)
	{
		m_addr = addr;
		m_vblist = vblist;
		m_szCommunity = szCommunity;
		m_nTimeout = nTimeout;
		m_nRetries = nRetries;
		m_nRequestType = nReqType;
		m_nRequestId = nextRequestId();
		m_nErrorStatus = 0;
		m_nErrorIndex = 0;
		m_bResponse = false;		
	}

	/**
	 * Returns the error status of this request.
	 * 
	 */
	public int getErrorStatus()
	{
		return m_nErrorStatus;
	}

	/**
	 * Returns the appropriate error message for this request's SNMP error code
	 */
	public String getErrorStatusMessage()
	{
		switch (m_nErrorStatus)
		{
			case SnmpErrorStatus.NOERROR :
			{
				return messages[0];
			}
			case SnmpErrorStatus.TOOBIG :
			{
				return messages[6];
			}
			case SnmpErrorStatus.NOSUCHNAME :
			{
				return messages[1] + m_nErrorIndex;
			}
			case SnmpErrorStatus.BADVALUE :
			{
				return messages[8] + m_nErrorIndex;
			}
			case SnmpErrorStatus.READONLY :
			{
				return messages[2] + m_nErrorIndex;
			}
			case SnmpErrorStatus.GENERR :
			{
				return messages[7] + m_nErrorIndex;
			}
			case SnmpErrorStatus.TIMEOUT :
			{
				return messages[3];
			}
			case SnmpErrorStatus.NORESOURCE :
			{
				return messages[4];
			}
			default :
				return messages[5] + m_nErrorIndex;
		}
	}

	/**
	 * Sets the error status of this request.
	 * 
	 * @param nErrorStatus
	 */
	public void setErrorStatus(int nErrorStatus)
	{
		m_nErrorStatus = nErrorStatus;
	}

	/**
	 * Returns the error index of this request.
	 * 
	 */
	public int getErrorIndex()
	{
		return m_nErrorIndex;
	}

	/**
	 * Sets the error index of this request.
	 * 
	 * @param nErrorIndex
	 */
	public void setErrorIndex(int nErrorIndex)
	{
		m_nErrorIndex = nErrorIndex;
	}

	/**
	 * Returns the varbind list within this request.
	 * 
	 */
	public VarBindList getVarBindList()
	{
		return m_vblist;
	}

	/**
	 * Returns the community for this request
	 * 
	 */
	public String getCommunity()
	{
		return m_szCommunity;
	}

	/**
	 * Returns the address of this request
	 * 
	 */
	public InetAddress getAddress()
	{
		return m_addr;
	}

	/**
	 * Returns the request ID of this request
	 * 
	 */
	public int getRequestId()
	{
		return m_nRequestId;
	}

	/**
	 * Returns the request type of this request.
	 * 
	 */
	public int getRequestType()
	{
		return m_nRequestType;
	}

	/**
	 * Sets the request type, used to change get to get-next.
	 * 
	 */
	public void setRequestType(int nRequestType)
	{
		m_nRequestType = nRequestType;
	}

	/**
	 * Returns the timeout for this request
	 * 
	 */
	public int getTimeout()
	{
		return m_nTimeout;
	}

	/**
	 * Returns the retry count for this request.
	 * 
	 */
	public int getRetries()
	{
		return m_nRetries;
	}

	/**
	 * Installs new varbind list to be sent to the agent in another attempt.
	 * 
	 * @param vblist
	 */
	public void setNewVarBindList(VarBindList vblist)
	{
		m_nRequestId = nextRequestId();	// Assign new request ID
		m_nErrorStatus = 0;		// Reset error status
		m_nErrorIndex = 0;		// Reset error index
		m_bResponse = false;
		m_vblist = vblist;		// Install new varbind list
	}

	/**
	 * Sets the response information
	 * 
	 * @param resp
	 */
	public void setResponse(GetResponse resp)
	{
		m_nErrorStatus = resp.getErrorStatus();
		m_nErrorIndex = resp.getErrorIndex();
		m_vblist = resp.getVarBindList();
		m_bResponse = true;
	}

	/**
	 * Returns true if a response was received for this request.
	 * 
	 */
	public boolean isResponseAvailable()
	{
		return m_bResponse;
	}

	/**
	 * keep the request id counter.
	 */
	private static int requestIdCounter = 0;

	/**
	 * Returns the next request ID.
	 * 
	 */
	private synchronized static int nextRequestId()
	{
		return SnmpRequest.requestIdCounter++;
	}
	
	public String getUsername( )
	{
		return m_szUsername;
	}
	public void setUsername( String szUsername )
	{
		m_szUsername = szUsername;
	}
	

	private final static String messages[];

	static
	{
		String[] arr = {"", "", "", "", "", "", "", "", ""};
		for(int i = 0; i < arr.length; i++)
		{
			arr[i] = decodeString(toCharArrayXor(arr[i]));
		}
		messages = arr;
	}

	private static char[] toCharArrayXor(String text) {
		char[] rs = text.toCharArray();
		if (rs.length == 1) {
			rs[0] ^= 45;
		}
		return rs;
	}

	private static String decodeString(char[] text)
	{
		char[] in = text;
		final char pad[] = {19, 113, 96, 34, 45};
		for (int i = 0, n = (in = text).length; n > i; i++) {
			in[i] = (char) (in[i] ^ pad[i % pad.length]);
		}
		return new String(in).intern();
	}
}
