/*
 * Checks the varbind table model's three columns, its row removal and events, and the message
 * SnmpOperationException builds from a response's error index.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class AstractTableModelVarBindsTest
{
	private static VarBind varBind(AsnObject value, int... oid)
	{
		return new VarBind(new AsnObjectIdentifier(oid), value);
	}

	@Test
	void showsVarBindsAsRowsAndRemovesThem()
	{
		AstractTableModelVarBinds model = new AstractTableModelVarBinds();
		model.addVarBind(varBind(new AsnOctetString("printer-1"), 1, 3, 6, 1, 2, 1, 1, 5, 0));
		model.addVarBind(varBind(new AsnInteger32(-7), 1, 3, 6, 1, 2, 1, 2, 1, 0));
		AtomicInteger events = new AtomicInteger();
		// The listener is added after the two rows, so only later changes are counted.
		model.addTableModelListener(e -> events.incrementAndGet());

		assertEquals(2, model.getRowCount());
		assertEquals("1.3.6.1.2.1.1.5.0", model.getValueAt(0, 0));
		// Column 1 shows the value's BER tag in decimal: 4 for the OCTET STRING, 2 for the INTEGER
		// below.
		assertEquals("4", model.getValueAt(0, 1));
		assertEquals("printer-1", model.getValueAt(0, 2));
		assertEquals("2", model.getValueAt(1, 1));
		assertEquals("-7", model.getValueAt(1, 2));

		model.removeVarBindAt(0);
		assertEquals(1, model.getRowCount());
		assertEquals("1.3.6.1.2.1.2.1.0", model.getValueAt(0, 0));
		// One successful removal fires exactly one event.
		assertEquals(1, events.get());

		// Out-of-range indexes leave the rows and listeners untouched.
		model.removeVarBindAt(1);
		model.removeVarBindAt(-1);
		assertEquals(1, model.getRowCount());
		assertEquals(1, events.get());
		// Reading a row past the end returns an empty string instead of throwing.
		assertEquals("", model.getValueAt(3, 0));
	}

	@Test
	void errorMessageNamesTheFailedVarBind()
	{
		VarBindList vbl = new VarBindList();
		vbl.addVarBind(varBind(new AsnInteger32(3), 1, 3, 6, 1, 4, 1, 9, 2));

		// errorIndex 1 is the first varbind; 0 (no index) must not fail.
		String msg = new SnmpOperationException("set", new SnmpResponse(vbl, 3, 1)).getMessage();
		assertTrue(msg.contains("1.3.6.1.4.1.9.2"), msg);
		msg = new SnmpOperationException("set", new SnmpResponse(vbl, 5, 0)).getMessage();
		assertFalse(msg.contains("1.3.6.1.4.1.9.2"), msg);
	}
}
