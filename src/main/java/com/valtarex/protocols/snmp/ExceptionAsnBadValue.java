package com.valtarex.protocols.snmp;

public class ExceptionAsnBadValue extends Exception
{
	@Override
	public String getMessage()
	{
		return message;
	}

	private final static String message = decode(toChars(""));

	// single-character strings get an extra XOR before decoding
	private static char[] toChars(String str) {
		char[] c_buf = str.toCharArray();
		if (c_buf.length == 1) {
			c_buf[0] ^= 36;
		}
		return c_buf;
	}

	// XOR-decodes the message with a five-byte repeating key
	private static String decode(char[] c_buf) {
		int c, idx = 0, len = c_buf.length;
		while (len > idx) {
			c = c_buf[idx];
			switch (idx++ % 5) {
			case 0: c ^= 5; break;
			case 1: c ^= 104; break;
			case 2: c ^= 124; break;
			case 3: c ^= 127; break;
			default: c ^= 36;
			}
			c_buf[idx - 1] = (char) c;
		}
		return new String(c_buf).intern();
	}

}
