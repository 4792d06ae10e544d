/*
 * Accepts only strings whose length lies within the inclusive range [min, max].
 */
package com.valtarex.protocols.snmp;

public class StringLengthMibConstraint implements MibConstraint
{
	public StringLengthMibConstraint(int min, int max)
	{
		m_min = min;
		m_max = max;
	}

	public int getMinLength()
	{
		return m_min;
	}

	public int getMaxLength()
	{
		return m_max;
	}

	@Override
	public boolean isValid(Object value)
	{
		// Null and non-String values fail. With min 1 and max 8, "abc" passes and "" fails.
		return value instanceof String
			&& ((String)value).length() >= getMinLength()
			&& ((String)value).length() <= getMaxLength();
	}

	@Override
	public int hashCode()
	{
		// The sum agrees with equals, since equal bounds give equal hashes, though (1, 8) and (2,
		// 7) share 9.
		return m_min + m_max;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof StringLengthMibConstraint
			&& ((StringLengthMibConstraint)obj).m_min == m_min
			&& ((StringLengthMibConstraint)obj).m_max == m_max;
	}

	private int m_min;
	private int m_max;
}
