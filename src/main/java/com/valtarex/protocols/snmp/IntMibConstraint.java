/*
 * Matches a value equal to one fixed int, given either as a String or as a Number; any other type,
 * including null, fails.
 */
package com.valtarex.protocols.snmp;

public class IntMibConstraint implements MibConstraint {

	private int value;

	public IntMibConstraint(int nValue) {
		value = nValue;
	}

	public int getValue() {
		return value;
	}

	public boolean isValid(Object oValue) {
		if (oValue instanceof String) {
			// Exact text comparison, so for value 7, "07" and " 7" fail.
			return oValue.equals("" + value);
		} else if (oValue instanceof Number) {
			// intValue truncates, so 7.9 passes for value 7.
			return ((Number) oValue).intValue() == value;
		} else {
			return false;
		}
	}

	public int hashCode() {
		return value;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof IntMibConstraint))
			return false;

		return ((IntMibConstraint) obj).value == value;
	}

}
