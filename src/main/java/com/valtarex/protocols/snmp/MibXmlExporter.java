/*
 * Writes one loaded MIB as nested XML. It first finds the common ancestor of the MIB's nodes, then
 * walks the MibNode tree below that ancestor and keeps only the branches that hold nodes of the
 * MIB. The walk builds a DOM document, which a JAXP Transformer writes out with indentation.
 * Membership is tested against a set built from Mib.getNodes, so ancestors that only lead to
 * members appear with just their id, while member nodes also carry their definition.
 */
package com.valtarex.protocols.snmp;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the part of the MIB tree that a loaded MIB defines as XML: a
 * <code>mib</code> element holding the OID below which its nodes lie, and one
 * nested <code>node</code> element per tree node on the way to them, with the
 * object's definition as attributes and child elements.
 */
public class MibXmlExporter
{
	/**
	 * Indexed by MibNode status code; slot 0 stands for an unset status and is never written.
	 */
	private static final String[] STATUS_NAMES = { null, "optional", "mandatory", "current", "deprecated", "obsolete" };

	private boolean exportDescriptions = false;

	/**
	 * Sets whether the descriptions of the objects are written (they are not by
	 * default).
	 */
	public void setExportDescriptions(boolean exportDescriptions)
	{
		this.exportDescriptions = exportDescriptions;
	}

	/**
	 * Writes the nodes of the loaded MIB to the stream.
	 * @exception IOException if no MIB of that name is loaded or the XML can not
	 * be written.
	 */
	public void export(String mibName, OutputStream out) throws IOException
	{
		Mib mib = (Mib)Mib.getAllMibs().get(mibName);
		if (mib == null)
			throw new IOException("MIB not loaded: " + mibName);

		List nodes = mib.getNodes();
		// MibNode defines no equals, so membership is by node identity.
		Set members = new HashSet(nodes);

		// the nodes lie below the longest OID shared by their parents
		int[] base = null;
		int baseLength = 0;
		for (int i = 0; i < nodes.size(); i++)
		{
			int[] oid = ((MibNode)nodes.get(i)).getOid().getOidValue();
			if (base == null)
			{
				base = oid;
				// Starts from the first node's parent OID, since every node must appear as an
				// element below the base, not as the base itself.
				baseLength = oid.length - 1;
			}
			int n = 0;
			while (n < baseLength && n < oid.length - 1 && base[n] == oid[n])
				n++;
			baseLength = n;
		}
		int[] baseOid = new int[baseLength];
		// With no nodes, base stays null and the base OID is empty, so the result is an empty mib
		// element under the root.
		if (base != null)
			System.arraycopy(base, 0, baseOid, 0, baseLength);
		// The base is an ancestor of existing nodes, so this finds it rather than creating it; the
		// empty OID returns the root.
		MibNode baseNode = MibNode.findOrCreate(new AsnObjectIdentifier(baseOid));

		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("mib");
			root.setAttribute("name", mib.getName());
			root.setAttribute("oid", new AsnObjectIdentifier(baseOid).getStringValue());
			if (mib.getSource() != null)
				root.setAttribute("source", mib.getSource());
			doc.appendChild(root);
			addChildren(doc, root, baseNode, members);

			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Sets two-space indentation on transformers that understand this extension property;
			// INDENT alone leaves the amount to the implementation.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.transform(new DOMSource(doc), new StreamResult(out));
		}
		catch (ParserConfigurationException e)
		{
			// Configuration and transform failures surface as an IOException carrying the cause's
			// text, as the method declares.
			throw new IOException(e.toString());
		}
		catch (TransformerException e)
		{
			throw new IOException(e.toString());
		}
	}

	/**
	 * Adds an element for each child of the node that belongs to the MIB or
	 * leads to a node that does. Returns true if any was added.
	 */
	private boolean addChildren(Document doc, Element parent, MibNode node, Set members)
	{
		boolean added = false;
		Iterator it = node.getChildren().iterator();
		while (it.hasNext())
		{
			MibNode child = (MibNode)it.next();
			Element element = doc.createElement("node");
			element.setAttribute("id", "" + child.getId());
			boolean member = members.contains(child);
			// Members get their definition before the recursion, so its attributes and child
			// elements come before the nested node elements.
			if (member)
				addDefinition(doc, element, child);
			// The subtree is built into the detached element first and attached only if the child
			// is a member or has a member below it, which prunes branches of other MIBs. The
			// recursion runs before the || test, so every branch is searched even when the child
			// is a member.
			if (addChildren(doc, element, child, members) || member)
			{
				parent.appendChild(element);
				added = true;
			}
		}
		return added;
	}

	private void addDefinition(Document doc, Element element, MibNode node)
	{
		element.setAttribute("name", node.getName());
		if (node.getType() != 0)
			element.setAttribute("type", "" + node.getType());
		if (node.getTypeSymbol() != null)
			element.setAttribute("typeSymbol", node.getTypeSymbol());
		if (node.isReadable() || node.isWritable())
			element.setAttribute("access", node.isReadable() ? (node.isWritable() ? "read-write" : "read-only") : "write-only");
		// Guards the array index, so an unknown status code is left out rather than failing.
		if (node.getStatus() > 0 && node.getStatus() < STATUS_NAMES.length)
			element.setAttribute("status", STATUS_NAMES[node.getStatus()]);
		if (node.getFormat() != null)
			element.setAttribute("format", node.getFormat());
		if (node.getDefaultValue() != null)
			element.setAttribute("default", node.getDefaultValue());

		if (exportDescriptions && node.getDescription() != null)
		{
			Element description = doc.createElement("description");
			description.setTextContent(node.getDescription());
			element.appendChild(description);
		}

		List constraints = node.getConstraints();
		for (int i = 0; i < constraints.size(); i++)
		{
			Object constraint = constraints.get(i);
			Element e = null;
			if (constraint instanceof IntMibConstraint)
			{
				e = doc.createElement("value");
				e.setAttribute("value", "" + ((IntMibConstraint)constraint).getValue());
			}
			else if (constraint instanceof IntRangeMibConstraint)
			{
				e = doc.createElement("range");
				e.setAttribute("min", "" + ((IntRangeMibConstraint)constraint).getLow());
				e.setAttribute("max", "" + ((IntRangeMibConstraint)constraint).getHigh());
			}
			else if (constraint instanceof StringLengthMibConstraint)
			{
				e = doc.createElement("size");
				e.setAttribute("min", "" + ((StringLengthMibConstraint)constraint).getMinLength());
				e.setAttribute("max", "" + ((StringLengthMibConstraint)constraint).getMaxLength());
			}
			else if (constraint instanceof ByteArrayLengthMibConstraint)
			{
				e = doc.createElement("size");
				e.setAttribute("min", "" + ((ByteArrayLengthMibConstraint)constraint).getMinLength());
				e.setAttribute("max", "" + ((ByteArrayLengthMibConstraint)constraint).getMaxLength());
			}
			// Constraint classes other than those tested above produce no element.
			if (e != null)
				element.appendChild(e);
		}

		List indexes = node.getIndexes();
		for (int i = 0; i < indexes.size(); i++)
		{
			Element e = doc.createElement("index");
			e.setAttribute("oid", ((MibNode)indexes.get(i)).getOid().getStringValue());
			element.appendChild(e);
		}

		if (node.getReferencedNode() != null)
		{
			Element e = doc.createElement("reference");
			e.setAttribute("oid", node.getReferencedNode().getOid().getStringValue());
			element.appendChild(e);
		}

		Iterator it = node.getNamedValues().entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			Element e = doc.createElement("namedValue");
			e.setAttribute("name", (String)entry.getKey());
			// String concatenation turns a null value into "null".
			e.setAttribute("value", "" + entry.getValue());
			element.appendChild(e);
		}
	}
}
