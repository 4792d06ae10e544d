/*
 * Checks that a String or Number lies in an inclusive int range; equality needs both bounds to
 * match.
 */
package com.valtarex.protocols.snmp;

public class IntRangeMibConstraint implements MibConstraint {

	private int low;
	private int high;

	public IntRangeMibConstraint(int nLow, int nHigh) {
		low = nLow;
		high = nHigh;
	}

	public int getLow() {
		return low;
	}

	public int getHigh() {
		return high;
	}

	public boolean isValid(Object oValue) {
		int nValue;

		if (oValue instanceof String) {
			try {
				// With range 1..10, "5" passes and "11" fails.
				nValue = Integer.parseInt((String) oValue);

				if (nValue < low) {
					return false;
				} else if (nValue > high) {
					return false;
				}

				return true;
			} catch (NumberFormatException e) {
				// unless the global flag is set, a non-numeric string is rejected here
				if (!AbstractMibAccess.continueOnParseError) {
					return false;
				}
			}
		}

		if (oValue instanceof Number) {
			// intValue truncates, so 10.9 passes for range 1..10.
			nValue = ((Number) oValue).intValue();

			if (nValue < low) {
				return false;
			} else if (nValue > high) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	public int hashCode() {
		// Sum of bounds agrees with equals, since equal bounds give equal hashes.
		return low + high;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof IntRangeMibConstraint))
			return false;

		return ((IntRangeMibConstraint) obj).low == low && ((IntRangeMibConstraint) obj).high == high;
	}

}
