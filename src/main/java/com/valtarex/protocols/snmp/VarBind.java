/*
 * Pairs an object identifier with a value; the constructor never leaves the value null, so
 * getSyntax and getStringValue can use it directly, while the identifier may be null and only
 * getOidName throws for that.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionNoValue;

/**
 * A variable binding: an object identifier and its value. A binding made
 * without a value carries an ASN.1 NULL, as get requests send it.
 */
public class VarBind
{
	private AsnObjectIdentifier m_oid;

	private AsnObject m_value;

	public VarBind(AsnObjectIdentifier oid, AsnObject value)
	{
		m_oid = oid;
		// A null value becomes an empty AsnRawValue with tag 5, so getSyntax then returns 5 and
		// the content has no bytes.
		m_value = (value != null) ? value : new AsnRawValue(5, new byte[0]);
	}

	/**
	 * Returns the name of the variable, its dotted OID ("" if it has none).
	 */
	public String getName()
	{
		return (m_oid != null) ? m_oid.getStringValue() : "";
	}

	/**
	 * Returns the object identifier of the variable.
	 * 
	 * @throws ExceptionNoValue
	 *             The binding has no object identifier.
	 */
	public AsnObjectIdentifier getOidName() throws ExceptionNoValue
	{
		if (m_oid == null)
			throw new ExceptionNoValue();
		return m_oid;
	}

	public AsnObject getAsnObject()
	{
		return m_value;
	}

	/**
	 * Returns the BER tag of the value, e.g. 2 for INTEGER.
	 */
	public int getSyntax()
	{
		return m_value.tag;
	}

	public String getStringValue()
	{
		return m_value.getStringValue();
	}
}
