/*
 * Loads one MIB file through MibbleLoader, then walks every MIB that Mib.getAllMibs() returns,
 * printing one line per node and exporting each MIB as XML. The file path comes from args[0], so a
 * run without an argument ends in an ArrayIndexOutOfBoundsException.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import com.valtarex.protocols.snmp.Mib;
import com.valtarex.protocols.snmp.MibNode;
import com.valtarex.protocols.snmp.MibXmlExporter;
import com.valtarex.protocols.snmp.MibbleLoader;

/**
 * Loads the MIB file named on the command line, prints the objects found (OID,
 * name, access) and writes the XML export of each loaded MIB beside the file.
 * Run from the project folder with the command in README.md.
 */
public class LoadMib
{
	public static void main(String[] args) throws Exception
	{
		File mibFile = new File(args[0]);
		MibbleLoader.loadMib(mibFile);

		Iterator it = Mib.getAllMibs().values().iterator();
		while (it.hasNext())
		{
			Mib mib = (Mib)it.next();
			System.out.println(mib.getName());
			List nodes = mib.getNodes();
			for (int i = 0; i < nodes.size(); i++)
			{
				MibNode node = (MibNode)nodes.get(i);
				// Maps the two flags to a label: readable and writable gives read-write, readable
				// only gives read-only, writable only gives write-only, and neither gives a dash.
				String access = node.isReadable() ? (node.isWritable() ? "read-write" : "read-only") : (node.isWritable() ? "write-only" : "-");
				System.out.printf("  %-28s %-20s %s%n", node.getOid().getStringValue(), node.getName(), access);
			}

			File xml = new File(mibFile.getAbsoluteFile().getParentFile(), mib.getName() + ".xml");
			try (OutputStream out = new FileOutputStream(xml))
			{
				new MibXmlExporter().export(mib.getName(), out);
			}
			System.out.println("written: " + xml);
		}
	}
}
