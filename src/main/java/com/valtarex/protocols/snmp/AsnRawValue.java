package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A BER object of any other primitive tag (NULL, the SNMP application types,
 * ...), kept as its tag and the octets of its value field.
 */
class AsnRawValue extends AsnObject
{
	private byte[] value;

	AsnRawValue(int tag, byte[] value)
	{
		super(tag);
		this.value = value;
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
			sb.append(String.format("%02x", value[i] & 0xFF));
		}
		return sb.toString();
	}

	public int getSizeOfValueField()
	{
		return value.length;
	}

	public void encodeValue(DataOutputStream out) throws IOException
	{
		out.write(value);
	}

	public void decodeValue(DataInputStream in, int length) throws IOException
	{
		value = new byte[length];
		in.readFully(value);
	}
}
