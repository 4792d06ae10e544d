/*
 * Maintains one tree of MIB nodes for the whole process, keyed by OID arcs, together with the
 * definition data that loaders attach to each node. Tree structure (creating nodes, reading
 * children) is locked on the root node, while definition fields and lists are plain fields set by
 * the loaders. A node's OID and full name come from walking parent links up to the root. Each node
 * records the Mib objects that define it, and each of those Mib objects records the node back.
 */
package com.valtarex.protocols.snmp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A node of the MIB tree: one element of an object identifier, with the
 * definition of the managed object found under it. Nodes are created on demand
 * by {@link #findOrCreate(AsnObjectIdentifier)}; a new node is named after its
 * number until a loader gives it its name.
 */
public class MibNode
{
	/**
	 * The root has no parent and an empty name, and it is left out of every OID and full name.
	 */
	private static final MibNode root = new MibNode(null, 0);

	private final MibNode parent;
	private final int id;
	private String name;
	/**
	 * Children keyed by Integer arc, so iteration follows ascending signed arc numbers.
	 */
	private final TreeMap children = new TreeMap();
	private final List mibs = new ArrayList();
	private boolean readable;
	private boolean writable;
	private int status;
	private int type;
	private String typeSymbol;
	private String description;
	private String format;
	private String defaultValue;
	private final List constraints = new ArrayList();
	private final Map namedValues = new LinkedHashMap();
	private final List indexes = new ArrayList();
	private MibNode referencedNode;

	private MibNode(MibNode parent, int id)
	{
		this.parent = parent;
		this.id = id;
		// The default name is the decimal arc, so node 1.3 is named "3" until setName is called.
		this.name = parent == null ? "" : "" + id;
	}

	/**
	 * Returns the root of the tree (the node of the empty OID).
	 */
	public static MibNode getRoot()
	{
		return root;
	}

	/**
	 * Returns the node of the OID, creating it and the missing nodes above it.
	 */
	public static MibNode forOid(AsnObjectIdentifier oid)
	{
		return findOrCreate(oid);
	}

	/**
	 * Returns the node of the OID, creating it and the missing nodes above it.
	 */
	public static MibNode findOrCreate(AsnObjectIdentifier oid)
	{
		// One lock on the root for all tree changes means concurrent lookups of the same OID share
		// a single node.
		synchronized (root)
		{
			MibNode node = root;
			int[] elements = oid.getOidValue();
			for (int i = 0; i < elements.length; i++)
			{
				MibNode child = node.getChild(elements[i]);
				if (child == null)
				{
					child = new MibNode(node, elements[i]);
					node.children.put(Integer.valueOf(elements[i]), child);
				}
				node = child;
			}
			return node;
		}
	}

	/**
	 * Returns the child with the number, or null.
	 */
	public MibNode getChild(int childId)
	{
		// The lock is reentrant, and findOrCreate calls this while already holding it.
		synchronized (root)
		{
			return (MibNode)children.get(Integer.valueOf(childId));
		}
	}

	/**
	 * Returns the children, ordered by their numbers.
	 */
	public Collection getChildren()
	{
		synchronized (root)
		{
			// A copy, so the caller can iterate without holding the lock.
			return new ArrayList(children.values());
		}
	}

	/**
	 * Returns the nearest node below this one (searching level by level) that
	 * has the name, or null.
	 */
	public MibNode findDescendent(String descendentName)
	{
		// Breadth-first from the children, so this node itself is never matched, a shallower match
		// beats a deeper one, and at equal depth the lower arc wins.
		List level = new ArrayList(getChildren());
		while (!level.isEmpty())
		{
			List next = new ArrayList();
			for (int i = 0; i < level.size(); i++)
			{
				MibNode node = (MibNode)level.get(i);
				if (node.getName().equals(descendentName))
					return node;
				next.addAll(node.getChildren());
			}
			level = next;
		}
		return null;
	}

	public int getId()
	{
		return id;
	}

	/**
	 * Returns the OID of this node.
	 */
	public AsnObjectIdentifier getOid()
	{
		int depth = 0;
		// The first pass counts the depth and the second fills the arcs from the end; the root
		// adds nothing, so getRoot().getOid() is empty.
		for (MibNode node = this; node.parent != null; node = node.parent)
			depth++;
		int[] oid = new int[depth];
		for (MibNode node = this; node.parent != null; node = node.parent)
			oid[--depth] = node.id;
		return new AsnObjectIdentifier(oid);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the names of the nodes from the root down to this one, separated
	 * by dots.
	 */
	public String getFullName()
	{
		// Stops below the root so its empty name adds no leading dot, giving names such as
		// "iso.org.dod".
		if (parent == null || parent.parent == null)
			return name;
		return parent.getFullName() + "." + name;
	}

	/**
	 * Returns the MIBs ({@link Mib}) that define this node.
	 */
	public List getMibs()
	{
		// The live list, not a copy.
		return mibs;
	}

	/**
	 * Records that the MIB, loaded from the source, defines this node.
	 */
	public void addMib(String mibName, String source)
	{
		Mib mib = Mib.forName(mibName, source);
		// Skips a MIB already recorded, so Mib.addNode runs at most once for each MIB and node;
		// forName returns one instance per name, so contains finds it.
		if (!mibs.contains(mib))
		{
			mibs.add(mib);
			mib.addNode(this);
		}
	}

	/**
	 * Records the module, loaded from the source, that defines this node.
	 */
	public void setModuleInfo(String moduleName, String sourceName)
	{
		addMib(moduleName, sourceName);
	}

	public boolean isReadable()
	{
		return readable;
	}

	public void setReadable(boolean readable)
	{
		this.readable = readable;
	}

	public boolean isWritable()
	{
		return writable;
	}

	public void setWritable(boolean writable)
	{
		this.writable = writable;
	}

	/**
	 * Returns the status: 1 optional, 2 mandatory, 3 current, 4 deprecated,
	 * 5 obsolete, 0 when not set.
	 */
	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	/**
	 * Returns the type code: 1 integer, 2 real, 3 octet string, 4 sequence,
	 * 5 sequence of, 6 to 9 octet strings of a named type, 255 other,
	 * 0 when not set.
	 */
	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * Returns the name of the type that the syntax refers to, or null.
	 */
	public String getTypeSymbol()
	{
		return typeSymbol;
	}

	public void setTypeSymbol(String typeSymbol)
	{
		this.typeSymbol = typeSymbol;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getFormat()
	{
		return format;
	}

	public void setFormat(String format)
	{
		this.format = format;
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	/**
	 * Returns the constraints ({@link MibConstraint}) of the values.
	 */
	public List getConstraints()
	{
		return constraints;
	}

	public void addConstraint(MibConstraint constraint)
	{
		// A constraint equal to one already present is ignored.
		if (!constraints.contains(constraint))
			constraints.add(constraint);
	}

	/**
	 * Returns the named values, name to value, in their order of definition.
	 */
	public Map getNamedValues()
	{
		return namedValues;
	}

	public void addNamedValue(String valueName, Object value)
	{
		// Putting an existing name replaces its value but keeps its first position in the
		// LinkedHashMap.
		namedValues.put(valueName, value);
	}

	/**
	 * Returns the index nodes of a table entry, in their order.
	 */
	public List getIndexes()
	{
		return indexes;
	}

	public void addIndex(MibNode index)
	{
		// An index node is added at most once, in first-seen order.
		if (!indexes.contains(index))
			indexes.add(index);
	}

	public MibNode getReferencedNode()
	{
		return referencedNode;
	}

	public void setReferencedNode(MibNode referencedNode)
	{
		this.referencedNode = referencedNode;
	}
}
