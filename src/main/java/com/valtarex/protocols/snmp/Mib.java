/*
 * Keeps a registry, shared by the whole process, of MIB modules by name, each listing the MibNode
 * objects it defines. MibNode.addMib finds or creates the Mib through forName and adds the node
 * here, so node and module refer to each other. Readers get copies taken under the same locks the
 * writers use.
 */
package com.valtarex.protocols.snmp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A loaded MIB module: its name, the source it was loaded from and the nodes of
 * the MIB tree that it defines. The loaders register a MIB through
 * {@link MibNode#addMib(String, String)}.
 */
public class Mib
{
	/**
	 * Guarded by its own monitor; a TreeMap keeps getAllMibs sorted by name.
	 */
	private static final Map allMibs = new TreeMap();

	private final String name;
	private final String source;
	private final List nodes = new ArrayList();

	private Mib(String name, String source)
	{
		this.name = name;
		this.source = source;
	}

	/**
	 * Returns the loaded MIB of the name, registering it first if needed.
	 */
	static Mib forName(String name, String source)
	{
		synchronized (allMibs)
		{
			Mib mib = (Mib)allMibs.get(name);
			// The first registration wins: a later call with another source returns the existing
			// Mib with its first source.
			if (mib == null)
			{
				mib = new Mib(name, source);
				allMibs.put(name, mib);
			}
			return mib;
		}
	}

	/**
	 * Returns the loaded MIBs, name to {@link Mib}, sorted by name.
	 */
	public static Map getAllMibs()
	{
		synchronized (allMibs)
		{
			// A copy, so callers can iterate while loaders keep registering.
			return new TreeMap(allMibs);
		}
	}

	/**
	 * Prints the loaded MIBs with their number of nodes; verbose also prints
	 * the OID and name of each node.
	 */
	public static void dumpLoadedMibs(boolean verbose)
	{
		Iterator it = getAllMibs().values().iterator();
		while (it.hasNext())
		{
			Mib mib = (Mib)it.next();
			List mibNodes = mib.getNodes();
			System.out.println(mib.getName() + " (" + mibNodes.size() + " nodes)");
			// verbose is part of the loop condition, so without it only the summary line is
			// printed.
			for (int i = 0; verbose && i < mibNodes.size(); i++)
			{
				MibNode node = (MibNode)mibNodes.get(i);
				System.out.println("    " + node.getOid().getStringValue() + " " + node.getName());
			}
		}
	}

	void addNode(MibNode node)
	{
		synchronized (nodes)
		{
			nodes.add(node);
		}
	}

	public String getName()
	{
		return name;
	}

	public String getSource()
	{
		return source;
	}

	/**
	 * Returns the nodes ({@link MibNode}) that this MIB defines, in the order
	 * they were loaded.
	 */
	public List getNodes()
	{
		synchronized (nodes)
		{
			return new ArrayList(nodes);
		}
	}

	public String toString()
	{
		return name;
	}
}
