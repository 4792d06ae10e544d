/*
 * Exception holding a syntax code judged invalid; getMessage builds its text from decoded part 1,
 * then part 0, then the code in decimal. Both parts are decoded a single time, when the class is
 * initialised.
 */
package com.valtarex.protocols.snmp;

public class ExceptionVarBindInvalidSyntax extends Exception
{
	private int m_nInvalidSyntax;

	public ExceptionVarBindInvalidSyntax(int nInvalidSyntax)
	{
		m_nInvalidSyntax = nInvalidSyntax;
	}

	public String getMessage()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(messageParts[1]);
		sb.append(messageParts[0]);
		// append(int) writes the code as decimal, e.g. 70 yields "70".
		sb.append(m_nInvalidSyntax);

		return sb.toString();
	}

	private final static String[] messageParts = {
		decode(toChars("")),
		decode(toChars("")),
	};

	// single-character strings get an extra XOR before decoding
	private static char[] toChars(String str) {
		char[] c_buf = str.toCharArray();
		if (c_buf.length == 1) {
			// Only a single-character input gets this extra XOR before the per-position key.
			c_buf[0] ^= 45;
		}
		return c_buf;
	}

	// XOR-decodes the message parts with a five-byte repeating key
	private static String decode(char[] c_buf) {
		int c, idx = 0, len = c_buf.length;
		while (len > idx) {
			c = c_buf[idx];
			switch (idx++ % 5) {
			case 0: c ^= 123; break;
			case 1: c ^= 110; break;
			case 2: c ^= 111; break;
			case 3: c ^= 7; break;
			default: c ^= 45;
			}
			c_buf[idx - 1] = (char) c;
		}
		return new String(c_buf).intern();
	}


}
