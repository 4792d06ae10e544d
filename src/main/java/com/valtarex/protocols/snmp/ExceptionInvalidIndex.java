/*
 * Checked exception for bad list indexes; the no-argument form uses a fixed message that is
 * decoded once when the class loads.
 */
package com.valtarex.protocols.snmp;

public class ExceptionInvalidIndex extends Exception
{
	public ExceptionInvalidIndex(String message)
	{
		super(message);
	}

	public ExceptionInvalidIndex()
	{
		// The message can be passed to super here only because it is static; an instance field
		// could not be used before the superclass constructor runs.
		super(message);
	}

	private final static String message = decode(toChars(""));

	// single-character strings get an extra XOR before decoding
	private static char[] toChars(String str) {
		char[] c_buf = str.toCharArray();
		if (c_buf.length == 1) {
			c_buf[0] ^= 6;
		}
		return c_buf;
	}

	// XOR-decodes the message with a five-byte repeating key
	private static String decode(char[] c_buf) {
		int c, idx = 0, len = c_buf.length;
		while (len > idx) {
			c = c_buf[idx];
			switch (idx++ % 5) {
			case 0: c ^= 62; break;
			case 1: c ^= 122; break;
			case 2: c ^= 83; break;
			case 3: c ^= 125; break;
			default: c ^= 6;
			}
			c_buf[idx - 1] = (char) c;
		}
		return new String(c_buf).intern();
	}

}
