/*
 * Keeps the value of an unrecognized primitive tag as raw octets so that it still decodes, and
 * shows it in hexadecimal.
 */
package com.valtarex.protocols.snmp;

/**
 * A BER object of any other primitive tag (NULL, the SNMP application types,
 * ...), kept as its tag and the octets of its value field.
 */
class AsnRawValue extends AsnOctetString
{
	AsnRawValue(int tag, byte[] value)
	{
		super(tag, value);
	}

	/**
	 * Returns the octets in hexadecimal, separated by spaces.
	 */
	public String getStringValue()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length; i++)
		{
			if (i > 0)
				sb.append(' ');
			// The mask prevents sign extension: octets 0x0A 0xFF give "0a ff", and an empty value
			// gives an empty string.
			sb.append(String.format("%02x", value[i] & 0xFF));
		}
		return sb.toString();
	}
}
