/*
 * Reads command-line options and one MIB file name, loads that file through MibbleLoader, then
 * writes an XML export of each MIB the loader reports and, when a package name was given, a
 * package file that names that export. Options that take a value work in two steps: the flag sets
 * an expect boolean, and the next argument is consumed by the matching block further down the
 * loop. Reference paths must be registered before loadMib runs, which is why all parsing finishes
 * before loading starts. All console and file text comes from the messages table, which is filled
 * once when the class is initialized.
 */
package com.valtarex.protocols.snmp.tools;

import com.valtarex.lib.debug.Trace;
import com.valtarex.protocols.snmp.AsnObject;
import com.valtarex.protocols.snmp.Mib;
import com.valtarex.protocols.snmp.MibXmlExporter;
import com.valtarex.protocols.snmp.MibbleLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

public class AsnToMibXml
{
	/**
	 * Each entry is a literal passed through encodeChars and then decodeString. The code reads
	 * entries by fixed index, so reordering or removing entries changes every message that
	 * follows.
	 */
	private static final String messages[] =
	{
		decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")),
		decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")),
		decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")),
		decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")),
		decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")),
		decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")),
		decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")),
		decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")),
		decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars(""))
	};

	/**
	 * The class has only static members, and the private constructor keeps it from being
	 * instantiated.
	 */
	private AsnToMibXml()
	{
		super();
	}

	/**
	 * Prints the usage text to standard output and ends the JVM with the given status, so a caller
	 * never gets control back. Status 0 is used for the two help flags and 1 for each argument
	 * error.
	 */
	private static void usageAndExit(int status)
	{
		System.out.println();
		System.out.println(AsnToMibXml.messages[81]);
		System.out.println(AsnToMibXml.messages[84]);
		System.out.println(AsnToMibXml.messages[82] + AsnToMibXml.class.getName() + " " + AsnToMibXml.messages[78]);
		System.out.println("");
		System.out.println(AsnToMibXml.messages[83]);
		System.out.println(AsnToMibXml.messages[85]);
		System.out.println(AsnToMibXml.messages[80]);
		System.out.println(AsnToMibXml.messages[79]);
		System.exit(status);
	}
	/**
	 * main reads this once into a local at its start, so setting it after main begins has no
	 * effect on that run. When it is false, a matched option ends the current loop pass. When it
	 * is true, matched options fall through to later checks, and the path, file-name and export
	 * loops stop after their first pass.
	 */
	static public boolean controlFlag;

	public static void main(String argv[]) throws Exception
	{
		boolean controlFlag = AsnToMibXml.controlFlag;
		Trace.startLogging(null);
		String mibFileName = null;
		String packageName = null;
		boolean expectReferencePath = false;
		boolean expectResourceReferencePath = false;
		boolean exportDescription = false;
		boolean expectPackage = false;

		for (int i = 0; i < argv.length; i++)
		{
			// The flag is stored and later handed to the exporter before any export runs, so it
			// applies to every MIB written.
			if (argv[i].equals(AsnToMibXml.messages[5]))
			{
				exportDescription = true;
				System.out.println(AsnToMibXml.messages[7]);
				if (!controlFlag)
				{
					continue;
				}
				AsnObject.counter++;
			}
			if (argv[i].equals(AsnToMibXml.messages[12]))
			{
				expectPackage = true;
				if (!controlFlag)
				{
					continue;
				}
			}
			if (argv[i].equals(AsnToMibXml.messages[1]))
			{
				expectReferencePath = true;
				if (!controlFlag)
				{
					continue;
				}
			}
			if (argv[i].equals(AsnToMibXml.messages[24]))
			{
				expectResourceReferencePath = true;
				if (!controlFlag)
				{
					continue;
				}
			}
			if (argv[i].equals(AsnToMibXml.messages[21]))
			{
				usageAndExit(0);
				if (!controlFlag)
				{
					continue;
				}
			}
			if (argv[i].equals(AsnToMibXml.messages[13]))
			{
				usageAndExit(0);
				if (!controlFlag)
				{
					continue;
				}
			}
			if (argv[i].startsWith(""))
			{
				System.out.println(AsnToMibXml.messages[22]);
				usageAndExit(1);
				if (!controlFlag)
				{
					continue;
				}
			}

			// The value after the reference-path flag is split on File.pathSeparator, and each
			// non-empty piece is registered. For example, "a::b" on Unix splits into "a", "", "b",
			// and the empty middle piece is skipped. The expect flag is cleared first, so only one
			// argument is consumed as a path list.
			if (expectReferencePath)
			{
				expectReferencePath = false;
				String[] paths = argv[i].split(File.pathSeparator);
				for (int j = 0; j < paths.length; j++)
				{
					String path = paths[j];
					if (path.length() > 0)
					{
						MibbleLoader.addReferencePath(new File(path));
						System.out.println(AsnToMibXml.messages[2] + path);
					}
					if (controlFlag)
					{
						break;
					}
				}
				if (!controlFlag)
				{
					continue;
				}
			}

			// Splits the value the same way as the reference paths above, but passes each piece to
			// addResourceReferencePath as a string rather than as a File.
			if (expectResourceReferencePath)
			{
				expectResourceReferencePath = false;
				String[] paths = argv[i].split(File.pathSeparator);
				for (int j = 0; j < paths.length; j++)
				{
					String path = paths[j];
					if (path.length() > 0)
					{
						MibbleLoader.addResourceReferencePath(path);
						System.out.println(AsnToMibXml.messages[16] + path);
					}
					if (controlFlag)
					{
						break;
					}
				}
				if (!controlFlag)
				{
					continue;
				}
			}
			// A second package value is rejected with exit status 1 rather than replacing the
			// first.
			if (expectPackage)
			{
				expectPackage = false;
				if (packageName != null)
				{
					System.out.println(AsnToMibXml.messages[11]);
					usageAndExit(1);
				}
				packageName = argv[i];
				if (!controlFlag)
				{
					continue;
				}
			}

			// Only one MIB file is accepted, and a second leftover argument exits with status 1.
			if (mibFileName != null)
			{
				System.out.println(AsnToMibXml.messages[9]);
				usageAndExit(1);
			}
			mibFileName = argv[i];
			if (controlFlag)
			{
				break;
			}
		}

		// Reaching the end of the arguments without a file name is an error with status 1.
		if (mibFileName == null)
		{
			System.out.println(AsnToMibXml.messages[4]);
			usageAndExit(1);
		}

		// This first timing covers only loadMib, and the printed value is the milliseconds between
		// the two clock reads.
		long time = System.currentTimeMillis();
		System.out.println(AsnToMibXml.messages[3] + mibFileName);
		MibbleLoader.loadMib(new File(mibFileName), true);
		final long loadTime = System.currentTimeMillis();
		System.out.println(AsnToMibXml.messages[6] + (loadTime - time) + AsnToMibXml.messages[17]);

		Mib.dumpLoadedMibs(true);
		// The keys are cast to String below, passed to export, and used as stems for the output
		// file names.
		final Map mibs = Mib.getAllMibs();

		Trace.logInfo(AsnToMibXml.messages[23], AsnToMibXml.messages[14] +  mibs);

		MibXmlExporter exporter = new MibXmlExporter();
		exporter.setExportDescriptions(exportDescription);
		// The clock is read again here, so the second report measures only the exports and package
		// files.
		time = System.currentTimeMillis();
		Iterator ite = mibs.keySet().iterator();
		while (ite.hasNext())
		{
			String mibName = (String)ite.next();
			System.out.println(AsnToMibXml.messages[19] + mibName + AsnToMibXml.messages[8]);
			// Each MIB gets its own file, named from its key plus a fixed suffix and resolved
			// against the working directory. An existing file with that name is overwritten.
			FileOutputStream fos = new FileOutputStream(mibName + AsnToMibXml.messages[0]);
			try
			{
				exporter.export(mibName, fos);
			}
			finally
			{
				// Closing in finally releases the handle even when export throws, and the
				// exception then leaves main.
				fos.close();
			}
			// The package file path depends only on packageName, so each pass rewrites the same
			// file, and the one left on disk names the last MIB processed.
			if (packageName != null)
			{
				System.out.println(AsnToMibXml.messages[18] + packageName);
				writePackageFile(packageName, mibName + AsnToMibXml.messages[20]);
			}
			if(controlFlag)
			{
				break;
			}
		}
		final long dumpTime = System.currentTimeMillis();
		System.out.println(AsnToMibXml.messages[15] + (dumpTime - time) + AsnToMibXml.messages[10]);
	}

	/**
	 * Writes a text file at a path derived from the package name. Its fixed lines come from
	 * messages, filled in with the short package name and the XML file name.
	 */
	private static void writePackageFile(String packageName, String xmlFileName) throws IOException
	{
		final String DOT = ".";

		/* the file path is derived from the package name */
		String baseFileName = packageName.replace(DOT.charAt(0), File.separatorChar) + AsnToMibXml.messages[60];

		String libRequires = null;
		// For "a.b.c", libRequires becomes "a.b" and packageName becomes "c". A name with no dot
		// leaves libRequires null, so the conditional line below is not written.
		int dot = packageName.lastIndexOf(DOT);
		if (dot != -1)
		{
			libRequires = packageName.substring(0, dot);
			packageName = packageName.substring(dot + 1);
		}

		// Making the path absolute means getParentFile is not null even for a bare file name, so
		// mkdirs has a directory to create.
		File file = new File(baseFileName).getAbsoluteFile();
		file.getParentFile().mkdirs();

		final FileOutputStream fos = new FileOutputStream(file);

		PrintWriter writer = new PrintWriter(fos);
		writer.println(AsnToMibXml.messages[77]);
		writer.println(AsnToMibXml.messages[61] + file.getName());
		writer.println(AsnToMibXml.messages[40]);
		writer.println(AsnToMibXml.messages[45]);
		writer.println(AsnToMibXml.messages[70]);
		writer.println(AsnToMibXml.messages[46]);
		writer.println(AsnToMibXml.messages[44]);
		if (libRequires != null)
		{
			writer.println(AsnToMibXml.messages[34] + libRequires + "");
		}
		writer.println("");
		writer.println(AsnToMibXml.messages[62]);
		writer.println("");
		writer.println(AsnToMibXml.messages[31]);
		writer.println(AsnToMibXml.messages[53]);

		writer.println("");
		writer.println(AsnToMibXml.messages[26]);
		writer.println(AsnToMibXml.messages[36]);
		writer.println(AsnToMibXml.messages[69] + xmlFileName + AsnToMibXml.messages[37]);
		writer.println(AsnToMibXml.messages[64]);
		writer.println(AsnToMibXml.messages[32]);
		writer.println(AsnToMibXml.messages[57]);
		writer.println(AsnToMibXml.messages[76]);
		writer.println(AsnToMibXml.messages[67]);

		writer.println("");
		writer.println(AsnToMibXml.messages[71] + packageName);

		writer.println("");
		writer.println("");
		writer.println(AsnToMibXml.messages[68]);
		writer.println(AsnToMibXml.messages[75]);

		writer.println(AsnToMibXml.messages[55]);
		writer.println(AsnToMibXml.messages[54]);

		writer.println(AsnToMibXml.messages[66]);
		writer.println(AsnToMibXml.messages[25]);
		writer.println(AsnToMibXml.messages[28]);
		// From here on, several lines place the short package name and the XML file name between
		// fixed fragments from the table.
		writer.println(AsnToMibXml.messages[47] + packageName + AsnToMibXml.messages[65] + xmlFileName + AsnToMibXml.messages[49]);
		writer.println(AsnToMibXml.messages[38] + packageName + AsnToMibXml.messages[74] + xmlFileName + AsnToMibXml.messages[50]);

		writer.println(AsnToMibXml.messages[51]);
		writer.println(AsnToMibXml.messages[41] + packageName + AsnToMibXml.messages[42] + xmlFileName + AsnToMibXml.messages[43]);
		writer.println(AsnToMibXml.messages[52]);
		writer.println(AsnToMibXml.messages[27]);
		writer.println(AsnToMibXml.messages[30]);
		writer.println(AsnToMibXml.messages[58] + packageName + AsnToMibXml.messages[39] + xmlFileName + AsnToMibXml.messages[33]);
		writer.println(AsnToMibXml.messages[72]);
		writer.println(AsnToMibXml.messages[63]);
		writer.println(AsnToMibXml.messages[35]);
		writer.println(AsnToMibXml.messages[29] + packageName + AsnToMibXml.messages[73] + xmlFileName + AsnToMibXml.messages[59]);
		writer.println(AsnToMibXml.messages[56]);
		writer.println(AsnToMibXml.messages[48]);

		writer.println("");
		// A PrintWriter built on a stream buffers its output, so the flush must happen before fos
		// is closed directly, or the trailing lines would be lost.
		writer.flush();

		fos.close();
	}
	
	/**
	 * Only single-character strings are changed, each XORed with 58; strings of any other length
	 * keep their characters. toCharArray returns a new array, so decodeString can modify it in
	 * place.
	 */
	private static char[] encodeChars(String s){
		char[] chars = s.toCharArray();
		if(chars.length==1){
			chars[0] = (char)(chars[0] ^ 58);
		}
		return chars;
	}
	/* XOR each char with a key cycling over five values */
	private static String decodeString(char[] chars){
		// The key repeats every five positions: index 7 has 7 % 5 = 2 and uses 35, and index 10
		// uses 26 again. A single character that went through encodeChars is therefore XORed with
		// 58 and then 26, a net XOR of 32.
		for (int i = 0, n = chars.length; i < n; i++)
            chars[i] = (char)(chars[i] ^ (i%5==0 ? 26 : i%5==1 ? 30 : i%5==2 ? 35 : i%5==3 ? 72 : 58));
		// intern returns the pooled instance, so equal entries in messages share one String
		// object.
		return (new String(chars)).intern();
	}
}
