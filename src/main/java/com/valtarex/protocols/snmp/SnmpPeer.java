package com.valtarex.protocols.snmp;

import java.net.InetAddress;

public class SnmpPeer
{
	private static final int DEFAULT_TIMEOUT = Integer.parseInt(System.getProperty(decodeString(toCharArrayXor("")), Integer.toString(8000)));
	public static final int DEFAULT_RETRIES = Integer.parseInt(System.getProperty(decodeString(toCharArrayXor("")), Integer.toString(2)));	
	public static final String DEFAULT_COMMUNITY = System.getProperty(decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")));
	
	private int m_nTimeout = DEFAULT_TIMEOUT;
	private int m_nRetries = DEFAULT_RETRIES;
	private String m_szCommunity = DEFAULT_COMMUNITY;
	private String m_szWriteCommunity = null;
	private InetAddress m_addr;
	private enumSNMPversion m_version = enumSNMPversion.v1;
	private enumSNMPv3SecurityLevel m_v3SecLevel;
	private String m_v3Username;
	private String m_v3SecName;
	private String m_v3AuthPassword;
	private String m_v3PrivPassword;
	private enumSNMPv3AuthType m_v3AuthType;
	private enumSNMPv3PrivType m_v3PrivType;
	
	
	public SnmpPeer(InetAddress addr)
	{
		m_addr = addr;
	}
	
	public int getTimeout()
	{
		return m_nTimeout;
	}
	
	public void setTimeout(int nTimeout)
	{
		m_nTimeout = nTimeout;
	}
	
	public int getRetryCount()
	{
		return m_nRetries;
	}
	
	public void setRetryCount(int nRetries)
	{
		m_nRetries = nRetries;
	}
	
	public String getCommunity()
	{
		return m_szCommunity;
	}
	
	public void setCommunity(String szCommunity)
	{
		m_szCommunity = szCommunity;
	}
	
	public String getWriteCommunity()
	{
		return (m_szWriteCommunity != null) ? m_szWriteCommunity : m_szCommunity;
	}
	
	public void setWriteCommunity(String szWriteCommunity)
	{
		m_szWriteCommunity = szWriteCommunity;
	}
	
	public InetAddress getAddress()
	{
		return m_addr;
	}
	
	public void setAddress(InetAddress addr)
	{
		m_addr = addr;
	}
	
	/**
	 * V3 Additions
	 */	
	public enumSNMPv3SecurityLevel getV3SecurityLevel()
	{
		return m_v3SecLevel;
	}

	public void setV3SecurityLevel(enumSNMPv3SecurityLevel level)
	{
		m_v3SecLevel = level;
	}
	
	public String getV3UserName()
	{
		return m_v3Username;
	}
	
	public void setV3UserName(String username)
	{
		m_v3Username = username;
	}
	
	/**
	 * @return Returns the v3SecName.
	 */
	public String getV3SecurityName()
	{
		return m_v3SecName;
	}
	
	/**
	 * @param securityName The v3SecName to set.
	 */
	public void setV3SecurityName(String securityName)
	{
		m_v3SecName = securityName;
	}
	
	/**
	 * @return Returns the v3AuthPassword.
	 */
	public String getV3AuthPassword()
	{
		return m_v3AuthPassword;
	}
	
	/**
	 * @param authPassword The v3AuthPassword to set.
	 */
	public void setV3AuthPassword(String authPassword)
	{
		m_v3AuthPassword = authPassword;
	}
	
	/**
	 * @return Returns the v3PrivPassword.
	 */
	public String getV3PrivPassword()
	{
		return m_v3PrivPassword;
	}
	
	/**
	 * @param privPassword The v3PrivPassword to set.
	 */
	public void setV3PrivPassword(String privPassword)
	{
		m_v3PrivPassword = privPassword;
	}
	/**
	 * @return Returns the v3AuthType.
	 */
	public enumSNMPv3AuthType getV3AuthType()
	{
		return m_v3AuthType;
	}
	
	/**
	 * @param authType The v3AuthType to set.
	 */
	public void setV3AuthType(enumSNMPv3AuthType authType)
	{
		m_v3AuthType = authType;
	}

	/**
	 * @return Returns the m_version.
	 */
	public enumSNMPversion getSnmpVersion()
	{
		return m_version;
	}

	/**
	 * @param version The m_version to set.
	 */
	public void setSnmpVersion(enumSNMPversion version)
	{
		m_version = version;
	}
	
	/**
	 * @return Returns the m_v3PrivType.
	 */
	public enumSNMPv3PrivType getV3PrivType()
	{
		return m_v3PrivType;
	}

	/**
	 * @param privType The m_v3PrivType to set.
	 */
	public void setV3PrivType(enumSNMPv3PrivType privType)
	{
		m_v3PrivType = privType;
	}
	
	private static char[] toCharArrayXor(String text) {
		char[] rs = text.toCharArray();
		if (rs.length == 1) {
			rs[0] ^= 101;
		}
		return rs;
	}

	private static String decodeString(char[] text)
	{
		char[] in = text;
		final char pad[] = {50, 75, 74, 74, 101};
		for (int i = 0, n = (in = text).length; n > i; i++)
		{
			in[i] = (char)(in[i] ^ pad[i % pad.length]);
		}
		return new String(in).intern();
	}

	/**
	 * SNMP protocol versions of a peer.
	 */
	public enum enumSNMPversion
	{
		v1,
		v2c,
		v3
	}

	/**
	 * SNMPv3 security levels: no authentication and no privacy, authentication only, authentication and privacy.
	 */
	public enum enumSNMPv3SecurityLevel
	{
		noAuthNoPriv,
		authNoPriv,
		authPriv
	}

	/**
	 * SNMPv3 authentication protocols.
	 */
	public enum enumSNMPv3AuthType
	{
		MD5,
		SHA
	}

	/**
	 * SNMPv3 privacy protocols; the value is the name under which a target address carries the protocol.
	 */
	public enum enumSNMPv3PrivType
	{
		DES("DES"),
		AES_128("AES128"),
		AES_192("AES192"),
		AES_256("AES256");

		private final String m_value;

		enumSNMPv3PrivType(String value)
		{
			m_value = value;
		}

		public String getValue()
		{
			return m_value;
		}
	}
}
