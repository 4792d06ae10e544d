/*
 * Gives MIB access over SNMP to one peer. get, getNext and set each hand the varbind list and the
 * stored peer to SnmpHelper and return its response.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.net.SocketException;

public class SnmpMibAccess extends AbstractMibAccess
{
	/**
	 * Starting the shared service at class load means every instance finds it already started.
	 * startup does nothing if the service is running, and a SocketException is only logged, so the
	 * class still loads with the service not running.
	 */
	static
	{
		try
		{
			ThreadSnmpService.startup();
		}
		catch(SocketException x)
		{
			Trace.logError(decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")), x);
		}
	}
	
	public SnmpMibAccess(SnmpPeer peer)
	{
		m_peer = peer;
	}
	
	@Override
	protected SnmpResponse get(VarBindList vbl)
	{
		return SnmpHelper.get(vbl, m_peer);
	}
	
	@Override
	protected SnmpResponse getNext(VarBindList vbl)
	{
		return SnmpHelper.getNext(vbl, m_peer);
	}
	
	@Override
	protected SnmpResponse set(VarBindList vbl)
	{
		return SnmpHelper.set(vbl, m_peer);
	}

	private SnmpPeer m_peer;

	private static char[] toCharArrayXor(String text) {
		char[] rs = text.toCharArray();
		if (rs.length == 1) {
			rs[0] ^= 77;
		}
		return rs;
	}

	private static String decodeString(char[] text)
	{
		char[] in = text;
		final char pad[] = {8, 20, 125, 14, 77};
		for (int i = 0, n = (in = text).length; n > i; i++) {
			in[i] = (char) (in[i] ^ pad[i % pad.length]);
		}
		return new String(in).intern();
	}
}
