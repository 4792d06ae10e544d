/*
 * Holds a signed int as a BER INTEGER, writing it in the fewest big-endian octets and reading one
 * to four octets back with sign extension.
 */
package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A BER INTEGER (tag 0x02) holding a signed 32-bit value, encoded in the
 * fewest two's complement octets.
 */
public class AsnInteger32 extends AsnObject
{
	private int value;

	public AsnInteger32(int value)
	{
		super(2);
		this.value = value;
	}

	public int getIntegerValue()
	{
		return value;
	}

	public String getStringValue()
	{
		return Integer.toString(value);
	}

	public int getSizeOfValueField()
	{
		int size = 4;
		// Drop leading octets that only repeat the sign bit of the next one.
		while (size > 1)
		{
			// top is the octet that would be dropped plus the sign bit of the next one; all zeros
			// or all ones means it is redundant, so 127 shrinks to one octet and 128 stays at two
			// (0x00 0x80).
			int top = value >> (8 * size - 9);
			if (top != 0 && top != -1)
				break;
			size--;
		}
		return size;
	}

	public void encodeValue(DataOutputStream out) throws IOException
	{
		for (int i = getSizeOfValueField() - 1; i >= 0; i--)
			out.writeByte(value >> (8 * i));
	}

	/**
	 * @throws ExceptionSnmpInvalidMessage
	 *             The value field is empty or longer than four octets.
	 */
	public void decodeValue(DataInputStream in, int length) throws IOException, ExceptionSnmpInvalidMessage
	{
		if (length < 1 || length > 4)
			throw new ExceptionSnmpInvalidMessage();

		// readByte is signed, so the first octet sign-extends: 0xFF 0x7F decodes to -129.
		value = in.readByte();
		for (int i = 1; i < length; i++)
			value = (value << 8) | in.readUnsignedByte();
	}
}
