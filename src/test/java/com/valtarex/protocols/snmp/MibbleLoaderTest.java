/*
 * Writes a small MIB module into a temporary folder and loads that folder once before all tests.
 * The tests then check the resulting MibNode fields, constraints, table index and XML export, and
 * that a duplicate OID or a syntax error is reported as IOException. All tests read the one shared
 * registry filled by load, so nodes are looked up by OID rather than built per test.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class MibbleLoaderTest
{
	/**
	 * Ends with a dot so that lower arcs can be appended, as in BASE + "4.1.1".
	 */
	private static final String BASE = "1.3.6.1.4.1.99901.1.";

	/**
	 * The vtxEntry clause holds a single ::=, so replace inserts the INDEX clause just before it;
	 * the VtxEntry type assignment adds no node of its own.
	 */
	private static final String MIB = "VTX-TEST-MIB DEFINITIONS ::= BEGIN\n"
		+ "IMPORTS MODULE-IDENTITY, OBJECT-TYPE, Integer32, Counter32, enterprises FROM SNMPv2-SMI\n"
		+ "    DisplayString FROM SNMPv2-TC;\n"
		+ "vtxTest MODULE-IDENTITY LAST-UPDATED \"202401010000Z\" ORGANIZATION \"t\" CONTACT-INFO \"t\"\n"
		+ "    DESCRIPTION \"Test MIB.\" ::= { enterprises 99901 }\n"
		+ "vtxObjects OBJECT IDENTIFIER ::= { vtxTest 1 }\n"
		+ obj("vtxName", "DisplayString (SIZE (0..32))", "read-write", "current", "vtxObjects 1")
		+ obj("vtxLevel", "Integer32 (1..10)", "read-only", "current", "vtxObjects 2")
		+ obj("vtxMode", "INTEGER { off(1), on(2) }", "read-write", "deprecated", "vtxObjects 3")
		+ obj("vtxTable", "SEQUENCE OF VtxEntry", "not-accessible", "current", "vtxObjects 4")
		+ obj("vtxEntry", "VtxEntry", "not-accessible", "current", "vtxTable 1").replace("::=", "INDEX { vtxIndex } ::=")
		+ "VtxEntry ::= SEQUENCE { vtxIndex Integer32, vtxValue DisplayString }\n"
		+ obj("vtxIndex", "Integer32 (1..100)", "not-accessible", "current", "vtxEntry 1")
		+ obj("vtxValue", "DisplayString", "read-create", "current", "vtxEntry 2")
		+ obj("vtxMac", "OCTET STRING (SIZE (6))", "read-only", "current", "vtxObjects 5")
		+ obj("vtxChoice", "Integer32 (1..5 | 10)", "read-write", "current", "vtxObjects 6")
		+ obj("vtxCount", "Counter32", "read-only", "current", "vtxObjects 7")
		+ "END\n";

	/**
	 * Static so that the folder exists for the static load and is shared by every test.
	 */
	@TempDir
	static Path dir;

	/**
	 * Builds one OBJECT-TYPE definition whose description is "About" plus the name, which the
	 * export test reads back.
	 */
	private static String obj(String name, String syntax, String access, String status, String parent)
	{
		return name + " OBJECT-TYPE SYNTAX " + syntax + " MAX-ACCESS " + access + " STATUS " + status
			+ "\n    DESCRIPTION \"About " + name + ".\" ::= { " + parent + " }\n";
	}

	private static MibNode node(String oid)
	{
		// Splits dotted text into arcs, e.g. "1.3.6" into {1, 3, 6}, for findOrCreate.
		String[] s = oid.split("\\.");
		int[] arcs = new int[s.length];
		for (int i = 0; i < s.length; i++)
			arcs[i] = Integer.parseInt(s[i]);
		return MibNode.findOrCreate(new AsnObjectIdentifier(arcs));
	}

	private static File write(String folder, String name, String text) throws IOException
	{
		Path path = dir.resolve(folder).resolve(name);
		Files.createDirectories(path.getParent());
		return Files.writeString(path, text).toFile();
	}

	@BeforeAll
	static void load() throws IOException
	{
		write("mibs", "VTX-TEST-MIB.txt", MIB);
		// Here a whole folder is passed; the failure test below passes single files.
		MibbleLoader.loadMib(dir.resolve("mibs").toFile());
	}

	private static Map export(boolean descriptions) throws Exception
	{
		MibXmlExporter exporter = new MibXmlExporter();
		exporter.setExportDescriptions(descriptions);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exporter.export("VTX-TEST-MIB", out);
		NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream(out.toByteArray())).getElementsByTagName("node");
		// Nodes are keyed by their name attribute, so a later node with the same name would
		// replace an earlier one.
		Map byName = new HashMap();
		for (int i = 0; i < list.getLength(); i++)
			byName.put(((Element)list.item(i)).getAttribute("name"), list.item(i));
		return byName;
	}

	@Test
	void loadsFolderAndExportsEachObject() throws Exception
	{
		assertTrue(Mib.getAllMibs().containsKey("VTX-TEST-MIB"));
		Map xml = export(false);
		// Twelve nodes: the module identity, vtxObjects and the ten OBJECT-TYPE definitions.
		assertEquals(12, xml.size());

		Element name = (Element)xml.get("vtxName");
		assertEquals("read-write", name.getAttribute("access"));
		assertEquals("current", name.getAttribute("status"));
		assertEquals("3", name.getAttribute("type"));
		Element size = (Element)name.getElementsByTagName("size").item(0);
		assertEquals("0", size.getAttribute("min"));
		assertEquals("32", size.getAttribute("max"));
		assertEquals("read-only", ((Element)xml.get("vtxLevel")).getAttribute("access"));
		assertEquals(2, ((Element)xml.get("vtxMode")).getElementsByTagName("namedValue").getLength());
		assertEquals(BASE + "4.1.1", ((Element)((Element)xml.get("vtxEntry")).getElementsByTagName("index").item(0)).getAttribute("oid"));
		// Descriptions are left out when export is called with false.
		assertEquals(0, name.getElementsByTagName("description").getLength());

		name = (Element)export(true).get("vtxName");
		assertEquals("About vtxName.", name.getElementsByTagName("description").item(0).getTextContent());
	}

	@Test
	void mapsSyntaxConstraintsAndNamedValues()
	{
		MibNode name = node(BASE + "1");
		assertEquals("vtxName", name.getName());
		assertTrue(name.isReadable() && name.isWritable());
		assertEquals(3, name.getStatus());
		assertEquals(3, name.getType());
		assertEquals("DisplayString", name.getTypeSymbol());
		// SIZE (0..32) on a DisplayString gives a byte-array length constraint, while SIZE (6) on
		// a plain OCTET STRING below gives a string length constraint.
		assertEquals(List.of(new ByteArrayLengthMibConstraint(0, 32)), name.getConstraints());

		MibNode level = node(BASE + "2");
		assertTrue(level.isReadable() && !level.isWritable());
		assertEquals(1, level.getType());
		assertEquals(List.of(new IntRangeMibConstraint(1, 10)), level.getConstraints());

		MibNode mode = node(BASE + "3");
		assertEquals(4, mode.getStatus());
		assertEquals(Map.of("off", "1", "on", "2"), mode.getNamedValues());

		assertEquals(List.of(new StringLengthMibConstraint(6, 6)), node(BASE + "5").getConstraints());
		// A union such as 1..5 | 10 splits into a range followed by a single value, in source
		// order.
		assertEquals(List.of(new IntRangeMibConstraint(1, 5), new IntMibConstraint(10)), node(BASE + "6").getConstraints());
		// Counter32 has no written range, yet gets 0 to Integer.MAX_VALUE.
		assertEquals(List.of(new IntRangeMibConstraint(0, Integer.MAX_VALUE)), node(BASE + "7").getConstraints());
	}

	@Test
	void mapsTableAndIndex()
	{
		MibNode table = node(BASE + "4");
		MibNode entry = node(BASE + "4.1");
		MibNode index = node(BASE + "4.1.1");
		assertEquals(5, table.getType());
		assertEquals(4, entry.getType());
		assertEquals(List.of(index), entry.getIndexes());
		// not-accessible makes the index neither readable nor writable, while read-create below
		// counts as both.
		assertFalse(index.isReadable() || index.isWritable());
		MibNode value = node(BASE + "4.1.2");
		assertTrue(value.isReadable() && value.isWritable());
		// With no SIZE of its own, vtxValue takes DisplayString's 0..255 from SNMPv2-TC.
		assertEquals(List.of(new ByteArrayLengthMibConstraint(0, 255)), value.getConstraints());
	}

	@Test
	void failsOnDuplicateOidAndSyntaxError() throws IOException
	{
		File dup = write("dup", "VTX-DUP-MIB", "VTX-DUP-MIB DEFINITIONS ::= BEGIN\n"
			+ "IMPORTS enterprises FROM SNMPv2-SMI;\n"
			+ "dupA OBJECT IDENTIFIER ::= { enterprises 99902 }\n"
			+ "dupB OBJECT IDENTIFIER ::= { enterprises 99902 }\nEND\n");
		// Both definitions claim enterprises 99902, so loading must fail.
		assertThrows(IOException.class, () -> MibbleLoader.loadMib(dup));

		File bad = write("bad", "VTX-BAD-MIB", "VTX-BAD-MIB DEFINITIONS ::= BEGIN\n"
			+ "IMPORTS enterprises FROM SNMPv2-SMI;\n"
			+ "badA OBJECT IDENTIFIER ::= { enterprises 99903\nEND\n");
		// The missing closing brace is a syntax error, and the message names MibLoaderException.
		IOException e = assertThrows(IOException.class, () -> MibbleLoader.loadMib(bad));
		assertTrue(e.getMessage().contains("MibLoaderException"));
		// A module that failed to parse must not stay registered.
		assertFalse(Mib.getAllMibs().containsKey("VTX-BAD-MIB"));
	}
}
