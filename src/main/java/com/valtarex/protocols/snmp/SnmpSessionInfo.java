package com.valtarex.protocols.snmp;

import java.net.InetAddress;

/**
 * This class encapsulates a SNMP session "configurable" data elements
 */
public class SnmpSessionInfo
{
	public static final int SESSION_TYPE_NONE = 0;
	public static final int SESSION_TYPE_SNMP = 1;
	public static final int SESSION_TYPE_ASMP = 2;
	public static final int SESSION_TYPE_AIDP = 3;
	
	int sessionType = SESSION_TYPE_NONE;
	InetAddress address = null;
	String username = "";
	String communityPassword = "";
	int timeout = 30;
	int retries = 3;
	
	// AIDP functionality
	boolean ssl = false;
	public String m_szClientCertFile = "";
	public String m_szClientFilePassphrase = "";
	public String m_szCertAuthCertFile = "";
	
	/**
	 * Create an empty session info object.  Using a sessionType of SESSION_TYPE_NONE.
	 */
	public SnmpSessionInfo ()
	{
		// All other settings are un-used (set to default values)
		setSessionInfo(
						SESSION_TYPE_NONE,
						false,
						null,
						"",
						"",
						"",
						"",
						"",
						30,
						3);
	}
	
	/**
	 * Use this constructor for SNMP communication.
	 * Certificate information is blanked out.
	 * @param sessionType SESSION_TYPE_SNMP OR SESSION_TYPE_ASMP
	 * @param ssl Turn on or off SSL
	 * @param address
	 * @param username
	 * @param communityPassword
	 * @param timeout
	 * @param retries
	 */
	public SnmpSessionInfo(int sessionType, boolean ssl, InetAddress address, String username, String communityPassword, int timeout, int retries)
	{
		setSessionInfo(
				sessionType,
				ssl,
				address,
				username,
				communityPassword,
				"",
				"",
				"",
				timeout,
				retries);
	}
	
	/**
	 * Use this constructor for AIDP (SSL) communication
	 * @param sessionType SESSION_TYPE_NONE OR SESSION_TYPE_AIDP
	 * @param ssl Turn on or off SSL
	 * @param address Console address
	 * @param username Console Username
	 * @param communityPassword Console Password
	 * @param clientCertFile location of the client certificate file
	 * @param clientFilePassphrase Password for client certificate file
	 * @param certAuthCertFile location of the Cert Authority certificate
	 * @param timeout
	 * @param retries
	 */
	public SnmpSessionInfo(int sessionType, boolean ssl, InetAddress address, String username, String communityPassword, 
			String clientCertFile, String clientFilePassphrase, String certAuthCertFile, int timeout, int retries)
	{
		setSessionInfo(
				sessionType,
				ssl,
				address,
				username,
				communityPassword,
				clientCertFile,
				clientFilePassphrase,
				certAuthCertFile,
				timeout,
				retries);
	}
		
	public void setSessionInfo
	(
			int sessionType,
			boolean ssl,
			InetAddress address, 
			String username, 
			String communityPassword, 
			String clientCertFile,
			String clientFilePassphrase,
			String certAuthCertFile,
			int timeout, 
			int retries
	)
	{
		this.sessionType = sessionType;
		this.ssl = ssl;
		this.address = address;
		this.username = username;
		this.communityPassword = communityPassword;
		this.m_szClientCertFile = clientCertFile;
		this.m_szClientFilePassphrase = clientFilePassphrase;
		this.m_szCertAuthCertFile = certAuthCertFile;
		this.timeout = timeout;
		this.retries = retries;
	}
	
	public void setSessionInfoNone ()
	{
		setSessionInfo
		(
			SESSION_TYPE_NONE,
			false,
			null,
			"",
			"",
			"",
			"",
			"",
			30,
			3
		);
	}
	
	public int getSessionType()
	{
		return sessionType;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public InetAddress getAddress()
	{
		return address;
	}
	
	public String getUsername()
	{
		return username;
	}

	public String getCommunityPassword()
	{
		return communityPassword;
	}
	
	public int getTimeout()
	{
		return timeout;
	}
	
	public int getRetries()
	{
		return retries;
	}
	
	public String getClientCertFile()
	{
		return m_szClientCertFile;
	}
	
	public String getCertAuthCertFile()
	{
		return m_szCertAuthCertFile;
	}

	public String getClientCertFilePassphrase()
	{
		return m_szClientFilePassphrase;
	}
}
