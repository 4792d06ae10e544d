/*
 * Encodes and decodes a constructed BER object whose value field is the tag-length-value encodings
 * of its children, one after another. Sizes come from recursive getSizeOfValueField calls, so a
 * nested tree asks each child for its size before writing it. Decoding buffers the whole value
 * field, and forTag picks the class for each child, which then decodes its own value.
 */
package com.valtarex.protocols.snmp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A constructed BER object (a SEQUENCE or a PDU) holding other objects.
 */
public class AsnConstructed extends AsnObject
{
	/**
	 * Children in the order they were added or decoded; encoding writes them in this order.
	 */
	protected Vector<AsnObject> objects = new Vector<AsnObject>();

	/**
	 * Creates a SEQUENCE (tag 0x30).
	 */
	public AsnConstructed()
	{
		this(0x30);
	}

	/**
	 * Creates a constructed object with the given tag, e.g. a PDU type.
	 */
	public AsnConstructed(int tag)
	{
		super(tag);
	}

	/**
	 * Appends an object.
	 */
	public void add(AsnObject object)
	{
		objects.add(object);
	}

	/**
	 * Returns the text values of the contained objects, separated by commas.
	 */
	public String getStringValue()
	{
		StringBuffer sb = new StringBuffer();
		for (AsnObject object : objects)
		{
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(object.getStringValue());
		}
		return sb.toString();
	}

	public int getSizeOfValueField()
	{
		int size = 0;
		for (AsnObject object : objects)
		{
			int valueSize = object.getSizeOfValueField();
			// Each child costs one tag octet, its length field and its value: a 300-octet value
			// takes 1 + 3 + 300 = 304 octets.
			size += 1 + getSizeOfLength(valueSize) + valueSize;
		}
		return size;
	}

	public void encodeValue(DataOutputStream out) throws IOException, ExceptionSnmpInvalidMessage
	{
		for (AsnObject object : objects)
		{
			object.encodeTag(out);
			encodeLength(out, object.getSizeOfValueField());
			object.encodeValue(out);
		}
	}

	/**
	 * Reads the contained objects from a value field of the given length.
	 * 
	 * @throws ExceptionSnmpInvalidMessage
	 *             A contained object runs past the end of the value field.
	 */
	public void decodeValue(DataInputStream in, int length) throws IOException, ExceptionSnmpInvalidMessage
	{
		// Buffering the field limits each child's decoding to it, so a child can never read past
		// into the parent's following data.
		byte[] content = new byte[length];
		in.readFully(content);
		DataInputStream contentIn = new DataInputStream(new ByteArrayInputStream(content));
		while (contentIn.available() > 0)
		{
			int objectTag = decodeTag(contentIn);
			int objectLength = decodeLength(contentIn);
			// A declared length larger than what remains fails as an invalid message before any of
			// the child is read.
			if (objectLength > contentIn.available())
				throw new ExceptionSnmpInvalidMessage();
			AsnObject object = forTag(objectTag);
			object.decodeValue(contentIn, objectLength);
			add(object);
		}
	}

	/**
	 * Writes a definite length: short form below 128, long form otherwise.
	 */
	public static void encodeLength(DataOutputStream out, int length) throws IOException
	{
		// count is the number of length octets after the first; zero selects the short form.
		int count = getSizeOfLength(length) - 1;
		if (count == 0)
		{
			out.writeByte(length);
			return;
		}
		out.writeByte(0x80 | count);
		// Big-endian: for 300, count is 2 and the octets written are 0x82, 0x01, 0x2C, because
		// writeByte keeps only the low eight bits.
		for (int i = count - 1; i >= 0; i--)
			out.writeByte(length >>> (8 * i));
	}

	private static int getSizeOfLength(int length)
	{
		if (length < 0x80)
			return 1;
		int count = 1;
		while ((length >>>= 8) != 0)
			count++;
		return 1 + count;
	}
}
