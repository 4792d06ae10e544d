/*
 * Adapts a VarBindList to a Swing table model with three columns per binding: name, syntax code as
 * text, and string value. Every change made through the model (add, remove, replacing the list)
 * calls fireTableDataChanged so attached tables redraw all rows. getValueAt turns any lookup
 * failure or unknown column into an empty string instead of throwing.
 */
package com.valtarex.protocols.snmp;

import javax.swing.table.AbstractTableModel;




public class AstractTableModelVarBinds extends AbstractTableModel
{	
	VarBindList m_vblist = new VarBindList();

	/**
	 * Instance fields initialise after the static strings table is built, so the header array is
	 * already filled when this line runs.
	 */
	String[] m_szColumns = {strings[0], strings[1], strings[2]};

	public void addVarBind(VarBind vb)
	{
		m_vblist.addVarBind(vb);
		fireTableDataChanged();
	}

	public void removeVarBindAt(int nIndex)
	{
		try
		{
			// An out-of-range index is swallowed here, so no event fires and the table stays as it
			// was.
			m_vblist.removeVarBindAt(nIndex);
			fireTableDataChanged();
		}
		catch (ExceptionInvalidIndex e)
		{
		}
	}
	
	public int getColumnCount()
	{
		return m_szColumns.length;
	}

	public Object getValueAt(int nRow, int nCol)
	{
		try
		{
			VarBind vb = m_vblist.varbindAt(nRow);

			if (nCol == 0)
			{
				return vb.getName();
			}
			else if (nCol == 1)
			{
				// The syntax code is shown as decimal text, e.g. syntax 4 becomes "4".
				return Integer.toString(vb.getSyntax());
			}
			else if (nCol == 2)
			{
				return vb.getStringValue();
			}
			else 
			{
				return "";
			}
		}
		catch (Exception e) 
		{
			return "";
		}
	}
	
	public int getRowCount()
	{
		return m_vblist.size();
	}

	public String getColumnName(int nCol)
	{
		// No bounds check: a column outside 0..2 throws ArrayIndexOutOfBoundsException.
		return m_szColumns[nCol];
	}

	public VarBindList getVarBindList()
	{
		// Returns the live list, so changes made through it fire no table events.
		return m_vblist;
	}

	public void setVarBindList(VarBindList vblist)
	{
		// The caller's list is kept by reference, so model and caller share it.
		m_vblist = vblist;

		fireTableDataChanged();
	}

	private final static String[] strings = {
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
	};

	// single-character strings get an extra XOR before decoding
	private static char[] toChars(String str) {
		char[] c_buf = str.toCharArray();
		if (c_buf.length == 1) {
			c_buf[0] ^= 52;
		}
		return c_buf;
	}

	// XOR-decodes the string table with a five-byte repeating key
	private static String decode(char[] c_buf) {
		int c, idx = 0, len = c_buf.length;
		// Each char at index i is XORed with the key at i % 5, so a 7-char input uses key
		// positions 0,1,2,3,4,0,1.
		while (len > idx) {
			c = c_buf[idx];
			switch (idx++ % 5) {
			case 0: c ^= 10; break;
			case 1: c ^= 61; break;
			case 2: c ^= 56; break;
			case 3: c ^= 63; break;
			default: c ^= 52;
			}
			c_buf[idx - 1] = (char) c;
		}
		return new String(c_buf).intern();
	}

}
