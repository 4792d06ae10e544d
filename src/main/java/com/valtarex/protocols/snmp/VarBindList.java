/*
 * Keeps VarBind objects in a Vector in the order added; indexed reads and removals pass through
 * checkIndex first.
 */
package com.valtarex.protocols.snmp;

import java.util.Vector;

/**
 * An ordered list of variable bindings.
 */
public class VarBindList
{
	private Vector<VarBind> m_varbinds = new Vector<VarBind>();

	public void addVarBind(VarBind varbind)
	{
		m_varbinds.add(varbind);
	}

	/**
	 * @throws ExceptionInvalidIndex
	 *             The index is out of range.
	 */
	public VarBind varbindAt(int nIndex) throws ExceptionInvalidIndex
	{
		checkIndex(nIndex);
		return m_varbinds.elementAt(nIndex);
	}

	/**
	 * @throws ExceptionInvalidIndex
	 *             The index is out of range.
	 */
	public void removeVarBindAt(int nIndex) throws ExceptionInvalidIndex
	{
		checkIndex(nIndex);
		m_varbinds.removeElementAt(nIndex);
	}

	public int size()
	{
		return m_varbinds.size();
	}

	private void checkIndex(int nIndex) throws ExceptionInvalidIndex
	{
		// Valid indexes run from 0 to size() - 1; on an empty list every index fails, and after a
		// removal the later bindings move down by one.
		if (nIndex < 0 || nIndex >= m_varbinds.size())
			throw new ExceptionInvalidIndex();
	}
}
