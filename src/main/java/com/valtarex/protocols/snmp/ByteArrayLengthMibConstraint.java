/*
 * Accepts a byte array whose length lies in an inclusive range fixed at construction; two
 * constraints are equal when both bounds match.
 */
package com.valtarex.protocols.snmp;

public class ByteArrayLengthMibConstraint implements MibConstraint {

	private int minLength;
	private int maxLength;

	public ByteArrayLengthMibConstraint(int nMinLength, int nMaxLength) {
		minLength = nMinLength;
		maxLength = nMaxLength;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public int getMinLength() {
		return minLength;
	}

	public boolean isValid(Object oValue) {
		// A non-byte-array value throws ClassCastException and null throws NullPointerException;
		// with bounds 1..4 a 4-byte array passes and a 5-byte one fails.
		byte[] bytes = (byte[]) oValue;

		return ((bytes.length >= getMinLength()) && (bytes.length <= getMaxLength()));
	}

	public int hashCode() {
		// The sum of the bounds stays consistent with equals, since equal bounds give equal sums.
		return minLength + maxLength;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ByteArrayLengthMibConstraint))
			return false;

		return ((ByteArrayLengthMibConstraint) obj).minLength == minLength && ((ByteArrayLengthMibConstraint) obj).maxLength == maxLength;
	}

}
