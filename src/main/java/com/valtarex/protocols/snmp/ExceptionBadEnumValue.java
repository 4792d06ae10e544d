/*
 * Exception carrying a rejected enum value string; getMessage joins two prefix strings, decoded
 * once at class load, with the second placed first, then appends the value.
 */
package com.valtarex.protocols.snmp;

public class ExceptionBadEnumValue extends Exception {

	String m_szEnumValue;

	public ExceptionBadEnumValue(String szEnumValue) {
		m_szEnumValue = szEnumValue;
	}

	public String getMessage() {
		StringBuffer sb = new StringBuffer();
		// Index 1 is appended before index 0; swapping them changes the message text.
		sb.append(messageParts[1]);
		sb.append(messageParts[0]);
		// A null value is appended as the text "null".
		sb.append(m_szEnumValue);

		return sb.toString();
	}

	private final static String[] messageParts =
		{
			decode(toChars("")),
			decode(toChars("")),
		};

	// single-character strings get an extra XOR before decoding
	private static char[] toChars(String str) {
		char[] c_buf = str.toCharArray();
		// Only a one-character input gets this extra XOR before the per-position key is applied.
		if (c_buf.length == 1) {
			c_buf[0] ^= 91;
		}
		return c_buf;
	}

	// XOR-decodes the message parts with a five-byte repeating key
	private static String decode(char[] c_buf) {
		int c, idx = 0, len = c_buf.length;
		while (len > idx) {
			c = c_buf[idx];
			switch (idx++ % 5) {
			case 0: c ^= 107; break;
			case 1: c ^= 113; break;
			case 2: c ^= 124; break;
			case 3: c ^= 25; break;
			default: c ^= 91;
			}
			c_buf[idx - 1] = (char) c;
		}
		return new String(c_buf).intern();
	}


}
