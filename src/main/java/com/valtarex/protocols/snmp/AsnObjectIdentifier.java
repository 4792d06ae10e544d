/*
 * Converts between an int array of arcs and BER sub-identifier octets. getSubIdentifiers maps arcs
 * to numbers for both sizing and encoding, and decodeValue splits the first sub-identifier back
 * into two arcs. Arcs are held in ints but treated as unsigned 32-bit values, so an arc above
 * 2147483647 is stored negative and printed unsigned.
 */
package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A BER OBJECT IDENTIFIER (tag 0x06). The first two arcs are encoded as one
 * sub-identifier (40 * first + second); every sub-identifier is an unsigned
 * 32-bit number written in base 128, high bit set on all but its last octet.
 */
public class AsnObjectIdentifier extends AsnObject
{
	private int[] oid;

	public AsnObjectIdentifier(int[] oid)
	{
		super(6);
		this.oid = oid;
	}

	public int[] getOidValue()
	{
		return oid;
	}

	/**
	 * Returns the arcs separated by dots, e.g. "1.3.6.1.2.1.1.1.0".
	 */
	public String getStringValue()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < oid.length; i++)
		{
			if (i > 0)
				sb.append('.');
			sb.append(Integer.toUnsignedString(oid[i]));
		}
		return sb.toString();
	}

	public int getSizeOfValueField()
	{
		long[] subIds = getSubIdentifiers();
		int size = 0;
		// An OID whose first two arcs can not be combined sizes to 0, and encodeValue throws for
		// it.
		for (int i = 0; subIds != null && i < subIds.length; i++)
			size += getSizeOfSubIdentifier(subIds[i]);
		return size;
	}

	/**
	 * @throws ExceptionSnmpInvalidMessage
	 *             The OID has fewer than two arcs or its first two arcs can
	 *             not be combined.
	 */
	public void encodeValue(DataOutputStream out) throws IOException, ExceptionSnmpInvalidMessage
	{
		long[] subIds = getSubIdentifiers();
		if (subIds == null)
			throw new ExceptionSnmpInvalidMessage();

		for (int i = 0; i < subIds.length; i++)
		{
			for (int j = getSizeOfSubIdentifier(subIds[i]) - 1; j > 0; j--)
				out.writeByte(0x80 | (int)(subIds[i] >>> (7 * j)) & 0x7F);
			out.writeByte((int)subIds[i] & 0x7F);
		}
	}

	/**
	 * @throws ExceptionSnmpInvalidMessage
	 *             The value field is empty, ends inside a sub-identifier or
	 *             holds one above 32 bits.
	 */
	public void decodeValue(DataInputStream in, int length) throws IOException, ExceptionSnmpInvalidMessage
	{
		if (length < 1)
			throw new ExceptionSnmpInvalidMessage();

		// Each octet ends at most one sub-identifier and only the first one yields two arcs, so
		// length + 1 slots always suffice.
		int[] arcs = new int[length + 1];
		int count = 0;
		long subId = 0;
		for (int i = 0; i < length; i++)
		{
			int b = in.readUnsignedByte();
			subId = (subId << 7) | (b & 0x7F);
			// Checked after every octet, so a long run of continuation octets can not overflow the
			// long.
			if (subId > 0xFFFFFFFFL)
				throw new ExceptionSnmpInvalidMessage();
			if ((b & 0x80) != 0)
			{
				if (i == length - 1)
					throw new ExceptionSnmpInvalidMessage();
				continue;
			}
			if (count == 0)
			{
				// Below 80 the first arc is 0 or 1; otherwise it is 2 and the second takes the
				// rest: 43 gives 1.3, 100 gives 2.20.
				int first = (subId < 80) ? (int)(subId / 40) : 2;
				arcs[count++] = first;
				arcs[count++] = (int)(subId - 40 * first);
			}
			else
				arcs[count++] = (int)subId;
			subId = 0;
		}
		oid = new int[count];
		System.arraycopy(arcs, 0, oid, 0, count);
	}

	/**
	 * Returns the unsigned sub-identifiers to encode, or null when the first
	 * two arcs can not be combined.
	 */
	private long[] getSubIdentifiers()
	{
		// Only 0 to 2 can lead, and after 0 or 1 the second arc must be below 40, or decoding
		// could not split the pair back.
		if (oid.length < 2 || oid[0] < 0 || oid[0] > 2 || (oid[0] < 2 && (oid[1] < 0 || oid[1] >= 40)))
			return null;

		// After a leading 2 the second arc is unbounded, so the sum is checked against 32 bits.
		long first = 40L * oid[0] + (oid[1] & 0xFFFFFFFFL);
		if (first > 0xFFFFFFFFL)
			return null;

		long[] subIds = new long[oid.length - 1];
		subIds[0] = first;
		for (int i = 2; i < oid.length; i++)
			subIds[i - 1] = oid[i] & 0xFFFFFFFFL;
		return subIds;
	}

	private static int getSizeOfSubIdentifier(long subId)
	{
		int size = 1;
		while ((subId >>>= 7) != 0)
			size++;
		return size;
	}
}
