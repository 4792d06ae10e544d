/*
 * Adds indexed, tag-checked reads to a decoded constructed object, so callers can take a message
 * apart field by field and get an invalid-message error for anything missing or of the wrong kind.
 */
package com.valtarex.protocols.snmp;

/**
 * A decoded constructed object (a SEQUENCE or a PDU) whose contained objects
 * are read by index.
 */
public class AsnSequence extends AsnConstructed
{
	/**
	 * Creates a SEQUENCE (tag 0x30), e.g. to decode a message into.
	 */
	public AsnSequence()
	{
		super();
	}

	AsnSequence(int tag)
	{
		super(tag);
	}

	/**
	 * Returns the contained object at the given index.
	 * 
	 * @param expectedTag
	 *            The tag the object must have, or 0 for any tag.
	 * @throws ExceptionSnmpInvalidMessage
	 *             There is no object at the index, or it has another tag.
	 */
	public AsnObject asnobjectAt(int index, int expectedTag) throws ExceptionSnmpInvalidMessage
	{
		if (index < 0 || index >= objects.size())
			throw new ExceptionSnmpInvalidMessage();

		AsnObject object = objects.elementAt(index);
		// Tags are stored as unsigned decoded octets, so a tag such as 0xA2 must be passed as
		// 0xA2, not as a negative byte value.
		if (expectedTag != 0 && object.tag != expectedTag)
			throw new ExceptionSnmpInvalidMessage();
		return object;
	}

	/**
	 * Returns the number of contained objects.
	 */
	public int size()
	{
		return objects.size();
	}
}
