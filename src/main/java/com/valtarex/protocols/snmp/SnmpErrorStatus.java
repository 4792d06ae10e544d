/*
 * Maps integer SNMP error-status codes to message strings. The strings come from a table that the
 * static initializer builds once, at class load, by passing each literal through
 * decodeString(toCharArrayXor(...)). Codes 0 to 6 follow the protocol's error statuses, and
 * TIMEOUT and NORESOURCE are local codes placed above that range.
 */
package com.valtarex.protocols.snmp;

/**
 * Constant definitions from RFC1157 Section 4.1.1
 */
public class SnmpErrorStatus
{
	public final static int NOERROR = 0;
	public final static int TOOBIG = 1;
	public final static int NOSUCHNAME = 2;
	public final static int BADVALUE = 3;
	public final static int READONLY = 4;
	public final static int GENERR = 5;
	public final static int NOACCESS = 6;
	public final static int TIMEOUT = 100;
	public final static int NORESOURCE = 101;

	public static String getErrorStatusMessage(int err)
	{
		String msg;
		// Each of the ten table slots is used by exactly one case. Unlisted codes, such as 7 or
		// -1, fall to default and get slot 5, while TOOBIG (1) gets slot 9.
		switch(err)
		{
			case NOERROR :
			{
				msg = statusMessages[3];
				break;
			}
			case TOOBIG :
			{
				msg = statusMessages[9];
				break;
			}
			case NOSUCHNAME :
			{
				msg = statusMessages[2];
				break;
			}
			case BADVALUE :
			{
				msg = statusMessages[7];
				break;
			}
			case READONLY :
			{
				msg = statusMessages[0];
				break;
			}
			case GENERR :
			{
				msg = statusMessages[8];
				break;
			}
			case NOACCESS :
			{
				msg = statusMessages[1];
				break;
			}
			case TIMEOUT :
			{
				msg = statusMessages[4];
				break;
			}
			case NORESOURCE :
			{
				msg = statusMessages[6];
				break;
			}
			default :
				msg = statusMessages[5];
				break;
		}
		return msg;
	}

	/**
	 * Filled only by the static block below, so it is ready before getErrorStatusMessage can be
	 * called.
	 */
	private static final String[] statusMessages;

	static
	{
		String[] messages = {"", "", "", "", "", "", "", "", "", ""};
		for (int i = 0; i < messages.length; i++)
		{
			messages[i] = decodeString(toCharArrayXor(messages[i]));
		}
		statusMessages = messages;
	}

	/**
	 * Only a one-character string has its char XORed with an extra key before the pad pass;
	 * strings of any other length pass through unchanged.
	 */
	private static char[] toCharArrayXor(String text) {
		char[] rs = text.toCharArray();
		if (rs.length == 1) {
			rs[0] ^= 86;
		}
		return rs;
	}

	private static String decodeString(char[] text)
	{
		char[] in = text;
		final char pad[] = {36, 66, 84, 19, 86};
		// XORs each char in place with the pad entry at i mod 5, so the sixth char reuses pad[0].
		// intern() lets equal results share one instance.
		for (int i = 0, n = (in = text).length; n > i; i++) {
			in[i] = (char) (in[i] ^ pad[i % pad.length]);
		}
		return new String(in).intern();
	}
}
