/*
 * Defines the tag-length-value contract of every BER object: subclasses report the size of their
 * value field and encode and decode it, while the static helpers read one-octet tags and definite
 * lengths. forTag turns a decoded tag into an empty object of the matching class, and
 * AsnConstructed builds the decoded tree by calling it for each child.
 */
package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base of the BER (basic encoding rules) objects of an SNMPv1 message. An
 * object is encoded as its tag, the length of its value field and the value
 * field itself.
 */
public abstract class AsnObject
{
	public static int counter;
	public static int controlFlag;
	public static int countFlag;

	/** The one-octet tag of this object. */
	protected int tag;

	protected AsnObject(int tag)
	{
		this.tag = tag;
	}

	/**
	 * Returns the value as text.
	 */
	public abstract String getStringValue();

	/**
	 * Returns the number of octets of the value field.
	 */
	public abstract int getSizeOfValueField();

	/**
	 * Writes the value field.
	 * 
	 * @throws ExceptionSnmpInvalidMessage
	 *             The value can not be encoded.
	 */
	public abstract void encodeValue(DataOutputStream out) throws IOException, ExceptionSnmpInvalidMessage;

	/**
	 * Reads a value field of the given length into this object.
	 */
	public abstract void decodeValue(DataInputStream in, int length) throws IOException, ExceptionSnmpInvalidMessage;

	/**
	 * Writes the tag.
	 */
	public void encodeTag(DataOutputStream out) throws IOException
	{
		out.writeByte(tag);
	}

	/**
	 * Reads a one-octet tag.
	 */
	public static int decodeTag(DataInputStream in) throws IOException
	{
		return in.readUnsignedByte();
	}

	/**
	 * Reads a definite length in short form or in long form of up to four
	 * octets.
	 * 
	 * @throws ExceptionSnmpInvalidMessage
	 *             The length is indefinite or does not fit an int.
	 */
	public static int decodeLength(DataInputStream in) throws IOException, ExceptionSnmpInvalidMessage
	{
		int first = in.readUnsignedByte();
		if (first < 0x80)
			return first;

		int count = first & 0x7F;
		// Zero length octets would be the indefinite form, and more than four can not fit an int.
		if (count == 0 || count > 4)
			throw new ExceptionSnmpInvalidMessage();

		int length = 0;
		// Big-endian: 0x82 0x01 0x2C yields 300.
		for (int i = 0; i < count; i++)
			length = (length << 8) | in.readUnsignedByte();

		// Four octets with the top bit set overflow to a negative int.
		if (length < 0)
			throw new ExceptionSnmpInvalidMessage();
		return length;
	}

	/**
	 * Creates an empty object for the given tag, ready for decodeValue.
	 * Constructed tags give an AsnSequence, unknown tags an AsnRawValue.
	 */
	static AsnObject forTag(int tag)
	{
		// Bit 0x20 marks a constructed encoding, so any such tag, PDU tags included, is decoded as
		// a list of children.
		if ((tag & 0x20) != 0)
			return new AsnSequence(tag);

		switch (tag)
		{
			case 2 :
				return new AsnInteger32(0);
			case 4 :
				return new AsnOctetString(new byte[0]);
			case 6 :
				return new AsnObjectIdentifier(new int[0]);
			default :
				return new AsnRawValue(tag, new byte[0]);
		}
	}
}
