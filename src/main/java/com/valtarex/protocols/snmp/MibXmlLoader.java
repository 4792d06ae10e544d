/*
 * Builds MibNode definitions from MIB descriptions in XML, driven by SAX callbacks. A module
 * element sets the module name, source and base OID. Each node element appends one arc to
 * currentOid, pushes the node from MibNode.forOid onto nodeStack and fills in its type, access,
 * format and status. Constraint, reference, named-value and description elements then change the
 * node on top of the stack. endElement pops the node and drops the last arc, so currentOid follows
 * the nesting depth. Each parse uses a fresh handler, so this state starts empty for every stream.
 */
package com.valtarex.protocols.snmp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MibXmlLoader extends DefaultHandler
{
	private String moduleName = null;
	private String sourceName = null;
	/**
	 * OID of the innermost open node, or of the module when no node is open.
	 */
	private AsnObjectIdentifier currentOid = null;
	private ArrayList nodeStack = new ArrayList();
	/**
	 * Null while no text is being gathered; otherwise it collects character data for a
	 * description.
	 */
	private String textBuffer = null;
	private static final String[] strings = {
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars(""))
	};


	/**
	 * For a directory, reads only its direct entries whose names end with strings[45], and does
	 * not descend into subdirectories. The first IOException is rethrown and stops the loop, so
	 * later files are not read.
	 */
	public static void loadMib(File file) throws IOException
	{
		if(file.isDirectory()) {
			File[] f = file.listFiles();

			for(int i = 0; i < f.length; i++) {
				try {
					String name = f[i].getName();


					if(name.endsWith(strings[45])) {
						InputStream is = new FileInputStream(f[i]);

						// The stream is closed by loadMib(InputStream) in its finally block.
						loadMib(is);



					}

				}
				catch(IOException e) {
					throw e;
				}
			}
		}
		else {
			try {
				InputStream is = new FileInputStream(file);

				loadMib(is);
			}
			catch(IOException e) {
				throw e;
			}
		}


	} // loadMib()


	/**
	 * Takes ownership of the stream and closes it whether parsing succeeds or fails. Parser setup
	 * and SAX errors are printed and rethrown as IOException carrying the exception's toString
	 * text.
	 */
	public static void loadMib(InputStream is) throws IOException
	{
	
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// external entities and DTDs are not resolved
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// setFeature throws ParserConfigurationException or a SAXException subtype if the
			// parser lacks a feature; both reach the IOException conversion below.
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser sp = spf.newSAXParser();
			sp.parse(is, new MibXmlLoader());

		}
		catch (ParserConfigurationException pce_e)
		{
			pce_e.printStackTrace();
			throw new IOException(pce_e.toString());
		}
		catch (SAXException saxe)
		{
			saxe.printStackTrace();
			throw new IOException(saxe.toString());
		}
		finally
		{
			is.close();
		}
	} // loadMib()


	/**
	 * Instances are created only by loadMib, one per parse.
	 */
	private MibXmlLoader()
	{
	
	} // MibXmlLoader()


	@Override
	public void startElement(String namespaceURI, String localName, String qname, Attributes attrs)
	{
	
		if (qname.equals(strings[1]))
		{
			// getIndex returns -1 for a missing attribute and getValue(-1) returns null, so the
			// null checks in this method cover absent attributes.
			moduleName = attrs.getValue(attrs.getIndex(strings[12]));
			String oidValue = attrs.getValue(attrs.getIndex(strings[40]));
			sourceName = attrs.getValue(attrs.getIndex(strings[34]));

			String[] oid = oidValue.split(strings[2]);

			int intOid[] = new int[oid.length];
			for (int i = 0; i < oid.length; i++)
			{
				// A non-numeric arc throws NumberFormatException, which loadMib does not convert
				// to IOException.
				intOid[i] = Integer.parseInt(oid[i]);
			}

			currentOid = new AsnObjectIdentifier(intOid);

			return;
		}

		if (qname.equals(strings[28]))
		{
			// The new arc goes after the current OID: with currentOid 1.3.6 and index 4 it becomes
			// 1.3.6.4. A module element must come first, or currentOid is null here.
			int index = Integer.parseInt(attrs.getValue(attrs.getIndex(strings[19])));

			int[] oidValue = currentOid.getOidValue();

			int[] tmp = new int[oidValue.length + 1];

			System.arraycopy(oidValue, 0, tmp, 0, oidValue.length);

			tmp[tmp.length - 1] = index;

			currentOid = new AsnObjectIdentifier(tmp);

			nodeStack.add(MibNode.forOid(currentOid));

			MibNode node = (MibNode)nodeStack.get(nodeStack.size() - 1);

			node.setModuleInfo(moduleName, sourceName);

			String defValue = attrs.getValue(attrs.getIndex(strings[37]));
			if (defValue != null)
			{
				node.setDefaultValue(defValue);
			}

			// Each known type name maps to a fixed code, any other value gets 255, and a missing
			// attribute leaves the type as it was.
			String dataType = attrs.getValue(attrs.getIndex(strings[4]));
			if (dataType != null)
			{

				if (dataType.equals(strings[10]))
				{
					node.setType(0);
				}

				else if (dataType.equals(strings[32]))
				{
					node.setType(1);
				}

				else if (dataType.equals(strings[16]))
				{
					node.setType(2);
				}

				else if (dataType.equals(strings[6]))
				{
					node.setType(3);
				}

				else if (dataType.equals(strings[31]))
				{
					node.setType(8);
				}

				else if (dataType.equals(strings[18]))
				{
					node.setType(9);
				}

				else if (dataType.equals(strings[39]))
				{
					node.setType(6);
				}

				else if (dataType.equals(strings[41]))
				{
					node.setType(7);
				}

				else if (dataType.equals(strings[27]))
				{
					node.setType(4);
				}

				else if (dataType.equals(strings[3]))
				{
					node.setType(5);
				}

				else
				{
					node.setType(255);
				}
			}

			String access = attrs.getValue(attrs.getIndex(strings[5]));
			if (access != null)
			{
				// Access only ever sets flags to true; an unknown value changes nothing.
				if (access.equals(strings[11]))
				{
					node.setReadable(true);
				}

				else if (access.equals(strings[7]))
				{
					node.setWritable(true);
				}

				else if (access.equals(strings[44]))
				{
					node.setReadable(true);
					node.setWritable(true);
				}
			}

			String idFormat = attrs.getValue(attrs.getIndex(strings[29]));
			if (idFormat != null)
			{
				node.setFormat(idFormat);
			}

			String status = attrs.getValue(attrs.getIndex(strings[43]));
			if (status != null)
			{
				// Status names map to codes 1 to 5; unmatched values leave the status unchanged.
				if (status.equals(strings[0]))
				{
					node.setStatus(2);
				}

				else if (status.equals(strings[35]))
				{
					node.setStatus(1);
				}

				else if (status.equals(strings[38]))
				{
					node.setStatus(5);
				}

				else if (status.equals(strings[36]))
				{
					node.setStatus(4);
				}

				else if (status.equals(strings[42]))
				{
					node.setStatus(3);
				}
			}

			return;
		}

		if (qname.equals(strings[24]))
		{
			// Starting at empty instead of null tells characters() to begin collecting.
			textBuffer = "";
			return;
		}

		if (qname.equals(strings[13]))
		{
			// Constraint elements act on the top of nodeStack; with no open node, get(-1) throws
			// IndexOutOfBoundsException.
			MibNode node = (MibNode)nodeStack.get(nodeStack.size() - 1);

			String s = attrs.getValue(attrs.getIndex(strings[8]));

			int min = Integer.MIN_VALUE;

			if (s != null)
			{
				min = Integer.parseInt(s);
			}

			node.addConstraint(new IntMibConstraint(min));
			return;
		}

		if (qname.equals(strings[30]))
		{
			MibNode node = (MibNode)nodeStack.get(nodeStack.size() - 1);

			String s = attrs.getValue(attrs.getIndex(strings[20]));

			// A missing bound defaults to the int extreme, leaving that end of the range open.
			int min = Integer.MIN_VALUE;

			if (s != null)
			{
				min = Integer.parseInt(s);
			}

			s = attrs.getValue(attrs.getIndex(strings[9]));

			int max = Integer.MAX_VALUE;

			if (s != null)
			{
				max = Integer.parseInt(s);
			}

			node.addConstraint(new IntRangeMibConstraint(min, max));

			return;
		}

		if (qname.equals(strings[22]))
		{
			MibNode node = (MibNode)nodeStack.get(nodeStack.size() - 1);

			String s = attrs.getValue(attrs.getIndex(strings[21]));

			int min = Integer.MIN_VALUE;

			if (s != null)
			{
				min = Integer.parseInt(s);
			}

			s = attrs.getValue(attrs.getIndex(strings[23]));

			int max = Integer.MAX_VALUE;

			if (s != null)
			{
				max = Integer.parseInt(s);
			}


			// Types 6 and 7 come from strings[39] and strings[41]; any other type, including one
			// not yet set, gets a byte-array length constraint.
			if (node.getType() == 6 || node.getType() == 7)
			{
				node.addConstraint(new StringLengthMibConstraint(min, max));
			}
			else
			{
				node.addConstraint(new ByteArrayLengthMibConstraint(min, max));
			}
			return;
		}

		if (qname.equals(strings[14]))
		{
			MibNode node = (MibNode)nodeStack.get(nodeStack.size() - 1);

			String s = attrs.getValue(attrs.getIndex(strings[33]));

			// The referenced OID is parsed arc by arc like the module OID; a missing attribute
			// leaves s null, so split throws NullPointerException.
			String[] sArray = s.split(strings[25]);

			int[] iArray = new int[sArray.length];

			for (int i = 0; i < iArray.length; i++)
			{
				iArray[i] = Integer.parseInt(sArray[i]);
			}

			node.setReferencedNode(MibNode.forOid(new AsnObjectIdentifier(iArray)));
			return;
		}

		if (qname.equals(strings[15]))
		{
			MibNode node = (MibNode)nodeStack.get(nodeStack.size() - 1);

			// Either value may be null if its attribute is missing.
			node.addNamedValue(attrs.getValue(attrs.getIndex(strings[26])),
						 (Object)attrs.getValue(attrs.getIndex(strings[17])));
		}

	} // startElement()


	@Override
	public void endElement(String namespaceURI, String localName, String qname)	
	{
	
		if (qname.equals(strings[46]))
		{
			nodeStack.remove(nodeStack.size() - 1);

			int[] oidValue = currentOid.getOidValue();

			int[] tmp = new int[oidValue.length - 1];

			System.arraycopy(oidValue, 0, tmp, 0, tmp.length);

			currentOid = new AsnObjectIdentifier(tmp);

			return;
		}

		if (qname.equals(strings[47]))
		{
			MibNode node = (MibNode)nodeStack.get(nodeStack.size() - 1);

			// Clearing the buffer afterwards stops collection until the next strings[24] element.
			node.setDescription(textBuffer);

			textBuffer = null;
		}

	} // endElement()


	@Override
	public void characters(char[] ch, int start, int length)
	{
	
		if (textBuffer != null)
		{
			// SAX may deliver one text run in several calls, so the pieces are concatenated
			// instead of replaced.
			textBuffer += new String(ch, start, length);
		}

	} // characters()
	
	private static char[] toXorChars(String s)
	{
		char keyStr[] = s.toCharArray();

		// Only a one-character input is XORed here, with 41.
		if (keyStr.length == 1) {
			keyStr[0] ^= 41;
		}

		return keyStr;
	}

	// XOR-decodes a string constant with a repeating five-value key
	private static String decodeString(char encString[])
	{
		for (int i = 0; i < encString.length; i++) {
			int key;
			// Position 6 gives 6 % 5 = 1 and so key 71; the array is changed in place.
			switch(i % 5) {
			case 0: // '\0'
				key = 111;
				break;

			case 1: // '\001'
				key = 71;
				break;

			case 2: // '\002'
				key = 87;
				break;

			case 3: // '\003'
				key = 40;
				break;

			default:
				key = 41;
				break;
			}
			encString[i] = (char)(encString[i] ^ key);
		}

		// Interning lets equal constants share one String instance.
		return (new String(encString)).intern();
	}
} // class MibXmlLoader
