/*
 * Checks how a MibReference matches names and OIDs against its subtree, with OIDs given as text or
 * as AsnObjectIdentifier.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MibReferenceTest
{
	@Test
	void matchesNamesAndOidsOfItsSubtree()
	{
		MibReference ref = new MibReference(null, new MibNode[] { MibNode.getRoot() }, "system", "1.3.6.1.2.1.1");
		assertTrue(ref.compareName("system.sysDescr"));
		assertFalse(ref.compareName("interfaces"));

		assertTrue(ref.compareOid("1.3.6.1.2.1.1.1.0"));
		// A trailing dot and the subtree OID itself both count as inside.
		assertTrue(ref.compareOid("1.3.6.1.2.1.1."));
		assertTrue(ref.compareOid("1.3.6.1.2.1.1"));
		// The text starts with 1.3.6.1.2.1.1, but arc 11 is not arc 1, so matching goes by whole
		// arcs, not characters.
		assertFalse(ref.compareOid("1.3.6.1.2.1.11.1"));
		assertTrue(ref.compareOid(new AsnObjectIdentifier(new int[] { 1, 3, 6, 1, 2, 1, 1, 3, 0 })));
		assertFalse(ref.compareOid(new AsnObjectIdentifier(new int[] { 1, 3, 6, 1, 2, 1, 2, 1 })));

		// a definition OID given with its trailing dot matches the same way
		MibReference dotted = new MibReference(null, null, "system", "1.3.6.1.2.1.1.");
		assertTrue(dotted.compareOid("1.3.6.1.2.1.1.5"));
		assertFalse(dotted.compareOid("1.3.6.1.2.1.10"));
	}

	@Test
	void oidOutsideTheSubtreeDoesNotMatch()
	{
		MibReference ref = new MibReference(null, null, "system", "1.3.6.1.2.1.1");
		// The subtree must be a prefix: holding its arcs further along is not enough.
		assertFalse(ref.compareOid("1.1.3.6.1.2.1.1.1.0"));
		assertFalse(ref.compareOid(new AsnObjectIdentifier(new int[] { 1, 3, 6, 1, 4, 1, 3, 6, 1, 2, 1, 1, 1 })));
	}
}
