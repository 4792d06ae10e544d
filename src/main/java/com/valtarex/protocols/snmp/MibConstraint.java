package com.valtarex.protocols.snmp;

/**
 * A rule that the values of a MIB object must follow.
 */
public interface MibConstraint
{
	/**
	 * Returns true if the value follows this constraint.
	 */
	public boolean isValid(Object value);
}
