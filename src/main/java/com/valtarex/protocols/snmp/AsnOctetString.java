/*
 * Stores the value as a byte array that is written and read unchanged; the tag constructor lets
 * AsnRawValue reuse this storage for other primitive tags.
 */
package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A BER OCTET STRING (tag 0x04). Text is mapped one character to one octet
 * (ISO-8859-1), so any octets come back unchanged.
 */
public class AsnOctetString extends AsnObject
{
	protected byte[] value;

	public AsnOctetString(String value)
	{
		// Characters above U+00FF have no ISO-8859-1 octet, and getBytes replaces them.
		this(value.getBytes(StandardCharsets.ISO_8859_1));
	}

	public AsnOctetString(byte[] value)
	{
		this(4, value);
	}

	/**
	 * Creates a primitive object of another tag whose value field is kept as
	 * its octets.
	 */
	AsnOctetString(int tag, byte[] value)
	{
		super(tag);
		this.value = value;
	}

	public String getStringValue()
	{
		return new String(value, StandardCharsets.ISO_8859_1);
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
		// A new array of exactly the declared length replaces the old value; readFully fails if
		// the stream ends early.
		value = new byte[length];
		in.readFully(value);
	}
}
