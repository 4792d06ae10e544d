/*
 * Exception naming a MIB object that was not found; getMessage joins two decoded parts in array
 * order, then the object name.
 */
package com.valtarex.protocols.snmp;

public class ExceptionUnknownMibName extends Exception
{
	String m_szMibObject;

	public ExceptionUnknownMibName(String szMibObject)
	{
		m_szMibObject = szMibObject;
	}

	public String getMessage()
	{
		StringBuffer sb = new StringBuffer();
		// Unlike the sibling exceptions, parts are appended in index order, 0 then 1.
		sb.append(messageParts[0]);
		sb.append(messageParts[1]);
		// A null name is appended as "null".
		sb.append(m_szMibObject);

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
			c_buf[0] ^= 21;
		}
		return c_buf;
	}

	// XOR-decodes the message parts with a five-byte repeating key
	private static String decode(char[] c_buf) {
		int c, idx = 0, len = c_buf.length;
		while (len > idx) {
			c = c_buf[idx];
			switch (idx++ % 5) {
			case 0: c ^= 121; break;
			case 1: c ^= 18; break;
			case 2: c ^= 125; break;
			case 3: c ^= 80; break;
			default: c ^= 21;
			}
			c_buf[idx - 1] = (char) c;
		}
		return new String(c_buf).intern();
	}

}
