/*
 * Exception holding a format number that was rejected; getMessage puts decoded part 1, then part
 * 0, then the number as decimal text. The parts are decoded once at class load.
 */
package com.valtarex.protocols.snmp;

public class ExceptionVarBindInvalidFormat extends Exception {

	private int m_nFormat;

	public ExceptionVarBindInvalidFormat(int nFormat) {
		m_nFormat = nFormat;
	}

	public String getMessage() {
		StringBuffer sb = new StringBuffer();
		sb.append(messageParts[1]);
		sb.append(messageParts[0]);
		// A format of -1 appears as "-1", since append(int) keeps the sign.
		sb.append(m_nFormat);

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
			c_buf[0] ^= 59;
		}
		return c_buf;
	}

	// XOR-decodes the message parts with a five-byte repeating key
	private static String decode(char[] c_buf) {
		int c, idx = 0, len = c_buf.length;
		while (len > idx) {
			c = c_buf[idx];
			switch (idx++ % 5) {
			case 0: c ^= 61; break;
			case 1: c ^= 123; break;
			case 2: c ^= 46; break;
			case 3: c ^= 54; break;
			default: c ^= 59;
			}
			c_buf[idx - 1] = (char) c;
		}
		return new String(c_buf).intern();
	}


}
