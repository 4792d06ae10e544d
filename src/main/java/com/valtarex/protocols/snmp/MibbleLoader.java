/*
 * Reads SNMP MIB files with the Mibble library and copies each object identifier it defines into
 * the shared MibNode tree. loadMib takes a file or a directory and hands each parsed Mib to
 * populateNodes. populateNodes turns every OID value symbol into a node, then sets access, status,
 * index, type and constraints only on nodes no earlier MIB has claimed. applyConstraint and
 * applyNamedValues then add value limits and enumerated names to the node. Each loop and branch
 * also checks AbstractMibAccess.flowFlag; while it is false the code runs as described, and when
 * it is true each loop stops after its first pass.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import net.percederberg.mibble.MibLoader;
import net.percederberg.mibble.MibLoaderException;
import net.percederberg.mibble.MibSymbol;
import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;
import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.snmp.SnmpAccess;
import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.snmp.SnmpStatus;
import net.percederberg.mibble.type.BitSetType;
import net.percederberg.mibble.type.CompoundConstraint;
import net.percederberg.mibble.type.Constraint;
import net.percederberg.mibble.type.IntegerType;
import net.percederberg.mibble.type.RealType;
import net.percederberg.mibble.type.SequenceOfType;
import net.percederberg.mibble.type.SequenceType;
import net.percederberg.mibble.type.SizeConstraint;
import net.percederberg.mibble.type.StringType;
import net.percederberg.mibble.type.ValueConstraint;
import net.percederberg.mibble.type.ValueRangeConstraint;
import net.percederberg.mibble.value.ObjectIdentifierValue;

/**
 * All state is static, so reference paths added through one call apply to every later load in the
 * same class loader.
 */
public class MibbleLoader
{
    /**
     * A single loader is shared by every load, so directories added with addReferencePath or
     * addResourceReferencePath stay in its search path for all later loadMib calls.
     */
    private static MibLoader mibLoader;
    /**
     * Message and name table read by index throughout the class. Static initialisers run in
     * textual order, so this array is filled before the static block below uses decodeString.
     */
    private static final String[] strings = {
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))};

    static {
        // The loader has to exist before the two resource paths are registered, because
        // addResourceReferencePath calls straight into mibLoader and would fail on null.
        MibbleLoader.mibLoader = new MibLoader();
        addResourceReferencePath(decodeString(toXorChars("")));
        addResourceReferencePath(decodeString(toXorChars("")));
    }

    /**
     * Adds a file-system directory to the loader's search path, which Mibble uses when a MIB
     * imports modules by name.
     */
    public static void addReferencePath(final File file) {
        MibbleLoader.mibLoader.addDir(file);
    }

    /**
     * Same as addReferencePath, but the directory is looked up as a class-path resource rather
     * than on disk.
     */
    public static void addResourceReferencePath(final String pathName) {
        MibbleLoader.mibLoader.addResourceDir(pathName);
    }

    /**
     * Convenience form that loads without echoing errors to standard error.
     */
    public static void loadMib(final File mibFile) throws IOException {
        loadMib(mibFile, false);
    }

    /**
     * Loads one MIB file, or every matching file in a directory, and throws IOException when
     * parsing or node population fails. Errors always go to Trace, and with verbose true they are
     * also printed to standard error.
     */
    public static void loadMib(final File mibFile, final boolean verbose) throws IOException {
        final boolean flowFlag = AbstractMibAccess.flowFlag;
        // A directory is not parsed itself; its entries are loaded one by one through the same
        // method, so subdirectories whose names match the suffix are entered recursively.
        if (mibFile.isDirectory()) {
            final File[] listFiles = mibFile.listFiles();
            int n = 0;
            while (n < listFiles.length) {
                // Only entries whose names end with strings[20] are loaded, and the rest are
                // skipped without a message.
                if (listFiles[n].getName().endsWith(MibbleLoader.strings[20])) {
                    loadMib(listFiles[n], verbose);
                }
                ++n;
                if (flowFlag) {
                    break;
                }
            }
            // With the flag false, the directory case ends here, after its children, and never
            // reaches the load below.
            if (!flowFlag) {
                return;
            }
        }
        try {
            // Parsing and node population share this try block, so a failure inside populateNodes
            // reaches the same handlers as a parse error.
            populateNodes(MibbleLoader.mibLoader.load(mibFile));
        }
        catch (MibLoaderException e) {
            // The Mibble exception keeps its parse messages in a separate log, which is printed
            // into a buffer so the log text can be added to the Trace entry and the console
            // message.
            final StringWriter out = new StringWriter();
            final PrintWriter wout = new PrintWriter(out);
            e.getLog().printTo(wout);
            wout.flush();
            Trace.logError(MibbleLoader.strings[21], MibbleLoader.strings[18] + mibFile.getName() + MibbleLoader.strings[16] + out.getBuffer().toString(), e);
            if (verbose) {
                System.err.println(MibbleLoader.strings[22] + mibFile.getName() + MibbleLoader.strings[23] + out.getBuffer().toString());
            }
            // Only the exception's text goes into the IOException, with no cause attached, so the
            // full stack trace is available only from the Trace entry above.
            throw new IOException(e.toString());
        }
        catch (Exception e) {
            // Also catches the duplicate-OID Exception thrown by populateNodes and any
            // NumberFormatException from constraint parsing, turning both into IOException.
            final StringWriter out = new StringWriter();
            final PrintWriter wout = new PrintWriter(out);
            wout.print(e.getMessage());
            wout.flush();
            Trace.logError(MibbleLoader.strings[24], MibbleLoader.strings[19] + mibFile.getName() + MibbleLoader.strings[15] + out.getBuffer().toString(), e);
            if (verbose) {
                System.err.println(MibbleLoader.strings[14] + mibFile.getName() + MibbleLoader.strings[17] + out.getBuffer().toString());
            }
            throw new IOException(e.toString());
        }
    }

    /**
     * Builds the numeric OID by walking the parent chain twice: first to count the depth, then to
     * fill the array from the end. For example, for the value 6 whose parent is 3, whose parent is
     * 1: the count reaches 3, the second walk stores oids[2]=6, oids[1]=3 and oids[0]=1, giving
     * 1.3.6.
     */
    private static AsnObjectIdentifier toAsnObjectIdentifier(final ObjectIdentifierValue objectIdentifier) {
        final boolean flowFlag = AbstractMibAccess.flowFlag;
        int n = 0;
        ObjectIdentifierValue value = objectIdentifier;
        while (value != null) {
            ++n;
            value = value.getParent();
            if (flowFlag) {
                break;
            }
        }
        final int[] oids = new int[n];
        value = objectIdentifier;
        while (value != null) {
            // Pre-decrementing n writes the leaf component into the last slot and the root into
            // slot 0, because the walk runs from the child up to the root.
            oids[--n] = value.getValue();
            value = value.getParent();
            if (flowFlag) {
                break;
            }
        }
        return new AsnObjectIdentifier(oids);
    }

    /**
     * Walks every symbol of one MIB. Only value symbols are handled, and type symbols are ignored.
     * A node that already carries another MIB only gets this MIB's name added and, where it is
     * still a placeholder, its symbol name.
     */
    private static void populateNodes(final net.percederberg.mibble.Mib mib) throws Exception {
        final boolean flowFlag = AbstractMibAccess.flowFlag;
        // The set lives for one call only, so it catches an OID defined twice within this MIB but
        // not one shared with MIBs loaded earlier.
        final HashSet seen = new HashSet();
        for (final MibSymbol symbol : (Collection<MibSymbol>) mib.getAllSymbols()) {
            if (symbol instanceof MibValueSymbol) {
                final MibValueSymbol mvs = (MibValueSymbol)symbol;
                // Value symbols that are not object identifiers, such as plain constants, are
                // logged with their value class and skipped.
                if (!(mvs.getValue() instanceof ObjectIdentifierValue)) {
                    Trace.logError(MibbleLoader.strings[6], MibbleLoader.strings[1] + mvs.getValue().getClass().getName() + MibbleLoader.strings[10] + mvs.getValue());
                    if (!flowFlag) {
                        continue;
                    }
                }
                final AsnObjectIdentifier newMibOid = toAsnObjectIdentifier((ObjectIdentifierValue)mvs.getValue());
                final String newMibOidString = newMibOid.getStringValue();
                // HashSet.add returns false for a repeat, so a second symbol with the same dotted
                // OID aborts the whole MIB. loadMib turns this into an IOException.
                if (!seen.add(newMibOidString)) {
                    Trace.logError(MibbleLoader.strings[7], MibbleLoader.strings[0] + newMibOidString);
                    throw new Exception(MibbleLoader.strings[2] + newMibOidString + MibbleLoader.strings[4] + mvs.getName() + "");
                }
                final MibNode leaf = MibNode.findOrCreate(newMibOid);
                // The MIB list is checked before addMib runs, so it is empty only for a node that
                // no earlier load has touched.
                final boolean isNewNode = leaf.getMibs().size() == 0;
                // An unset property yields an empty string, which is recorded together with the
                // MIB name on the node.
                final String prop = System.getProperties().getProperty(MibbleLoader.strings[8], "");
                leaf.addMib(mvs.getMib().getName(), prop);
                if (mvs.getName() != null) {
                    // replace the numeric placeholder name with the symbol name
                    if (leaf.getName().equals("" + leaf.getId())) {
                        leaf.setName(mvs.getName());
                    }
                }
                // only nodes seen for the first time get their type details
                if (!isNewNode && !flowFlag) {
                    continue;
                }
                final MibType mibType = mvs.getType();
                if (mibType instanceof SnmpObjectType) {
                    final SnmpObjectType objectType = (SnmpObjectType)mibType;
                    final SnmpAccess access = objectType.getAccess();
                    // READ_CREATE and READ_WRITE set both flags. NOT_ACCESSIBLE and any other
                    // access value set neither, so the node keeps whatever readable and writable
                    // state it had.
                    if (access == SnmpAccess.READ_ONLY || access == SnmpAccess.READ_CREATE || access == SnmpAccess.READ_WRITE) {
                        leaf.setReadable(true);
                    }
                    if (access == SnmpAccess.WRITE_ONLY || access == SnmpAccess.READ_CREATE || access == SnmpAccess.READ_WRITE) {
                        leaf.setWritable(true);
                    }
                    final String description = objectType.getDescription();
                    if (description != null) {
                        leaf.setDescription(description);
                    }
                    final SnmpStatus status = objectType.getStatus();
                    // SMI status is mapped to numeric codes: OPTIONAL 1, MANDATORY 2, CURRENT 3,
                    // DEPRECATED 4, OBSOLETE 5. A null or other status leaves the node's status
                    // untouched.
                    if (status == SnmpStatus.CURRENT) {
                        leaf.setStatus(3);
                    }
                    else if (status == SnmpStatus.DEPRECATED) {
                        leaf.setStatus(4);
                    }
                    else if (status == SnmpStatus.MANDATORY) {
                        leaf.setStatus(2);
                    }
                    else if (status == SnmpStatus.OBSOLETE) {
                        leaf.setStatus(5);
                    }
                    else if (status == SnmpStatus.OPTIONAL) {
                        leaf.setStatus(1);
                    }
                    // Each INDEX entry that is an OID value is linked as an index node, creating
                    // that node if needed. Any other entry kind is logged and not added.
                    for (final Object index : objectType.getIndex()) {
                        if (index instanceof ObjectIdentifierValue) {
                            leaf.addIndex(MibNode.findOrCreate(toAsnObjectIdentifier((ObjectIdentifierValue)index)));
                            if (!flowFlag) {
                                continue;
                            }
                        }
                        Trace.logError(MibbleLoader.strings[12], MibbleLoader.strings[13]);
                        if (flowFlag) {
                            break;
                        }
                    }
                    final MibType syntax = objectType.getSyntax();
                    if (syntax != null) {
                        // The name of the syntax's referenced type is stored before the type chain
                        // runs, because the string branch below reads it back to pick a more
                        // specific type code.
                        final MibTypeSymbol referenceSymbol = syntax.getReferenceSymbol();
                        if (referenceSymbol != null) {
                            leaf.setTypeSymbol(referenceSymbol.getName());
                        }
                    }
                    // The first matching syntax class sets the type code and the block is left, so
                    // only one branch applies. A null syntax or an unlisted class falls through to
                    // 255.
                    determineType: {
                        if (syntax instanceof IntegerType) {
                            leaf.setType(1);
                            applyNamedValues(leaf, ((IntegerType)syntax).getAllSymbols());
                            applyConstraint(leaf, ((IntegerType)syntax).getConstraint());
                            if (!flowFlag) {
                                break determineType;
                            }
                        }
                        if (syntax instanceof RealType) {
                            leaf.setType(2);
                            if (!flowFlag) {
                                break determineType;
                            }
                        }
                        if (syntax instanceof StringType) {
                            leaf.setType(3);
                            typeSymbolCheck: {
                                // A string syntax with no referenced type name keeps code 3.
                                // Otherwise a case-insensitive match on strings[11], strings[5],
                                // strings[9] or strings[3] switches it to 7, 6, 8 or 9.
                                if (leaf.getTypeSymbol() == null) {
                                    break typeSymbolCheck;
                                }
                                if (leaf.getTypeSymbol().equalsIgnoreCase(MibbleLoader.strings[11])) {
                                    leaf.setType(7);
                                    if (!flowFlag) {
                                        break typeSymbolCheck;
                                    }
                                }
                                if (leaf.getTypeSymbol().equalsIgnoreCase(MibbleLoader.strings[5])) {
                                    leaf.setType(6);
                                    if (!flowFlag) {
                                        break typeSymbolCheck;
                                    }
                                }
                                if (leaf.getTypeSymbol().equalsIgnoreCase(MibbleLoader.strings[9])) {
                                    leaf.setType(8);
                                    if (!flowFlag) {
                                        break typeSymbolCheck;
                                    }
                                }
                                if (leaf.getTypeSymbol().equalsIgnoreCase(MibbleLoader.strings[3])) {
                                    leaf.setType(9);
                                }
                            }
                            // Constraints are applied only after the final type code is set,
                            // because applyConstraint picks character or byte length limits from
                            // that code.
                            applyConstraint(leaf, ((StringType)syntax).getConstraint());
                            if (!flowFlag) {
                                break determineType;
                            }
                        }
                        if (syntax instanceof SequenceType) {
                            leaf.setType(4);
                            if (!flowFlag) {
                                break determineType;
                            }
                        }
                        if (syntax instanceof SequenceOfType) {
                            leaf.setType(5);
                            applyConstraint(leaf, ((SequenceOfType)syntax).getConstraint());
                            if (!flowFlag) {
                                break determineType;
                            }
                        }
                        // Bit sets share code 3 with plain strings but skip the type-name
                        // refinement, and their bit names are recorded as named values.
                        if (syntax instanceof BitSetType) {
                            leaf.setType(3);
                            applyNamedValues(leaf, ((BitSetType)syntax).getAllSymbols());
                            applyConstraint(leaf, ((BitSetType)syntax).getConstraint());
                            if (!flowFlag) {
                                break determineType;
                            }
                        }
                        // no known syntax
                        leaf.setType(255);
                    }
                }
            }
            if (flowFlag) {
                break;
            }
        }
    }

    /**
     * Turns a Mibble constraint into MibNode constraint objects. A null constraint adds nothing,
     * and a compound one is flattened by recursing into each part, so one syntax can add several
     * constraints.
     */
    private static void applyConstraint(final MibNode leaf, final Constraint constraint) {
        final boolean flowFlag = AbstractMibAccess.flowFlag;
        if (constraint == null) {
            return;
        }
        if (constraint instanceof CompoundConstraint) {
            for (final Constraint c : (ArrayList<Constraint>) ((CompoundConstraint)constraint).getConstraintList()) {
                applyConstraint(leaf, c);
                if (flowFlag) {
                    break;
                }
            }
            if (!flowFlag) {
                return;
            }
        }
        // A SIZE constraint holds single values and ranges. A single value becomes an exact
        // length, so SIZE(6) adds a string length of 6 to 6.
        if (constraint instanceof SizeConstraint) {
            for (final Constraint c : (ArrayList<Constraint>) ((SizeConstraint)constraint).getValues()) {
                sizeValue: {
                    if (c instanceof ValueConstraint) {
                        // Size bounds go through Integer.parseInt with no catch, so a non-numeric
                        // or out-of-int bound throws and ends the whole load through loadMib's
                        // generic handler.
                        final int size = Integer.parseInt(((ValueConstraint)c).getValue().toString());
                        leaf.addConstraint(new StringLengthMibConstraint(size, size));
                        if (!flowFlag) {
                            break sizeValue;
                        }
                    }
                    if (!(c instanceof ValueRangeConstraint)) {
                        break sizeValue;
                    }
                    // For a size range, only type codes 6 and 7 get a string length constraint,
                    // and every other code gets a byte array length constraint with the same
                    // bounds.
                    final int min = Integer.parseInt(((ValueRangeConstraint)c).getLowerBound().toString());
                    final int max = Integer.parseInt(((ValueRangeConstraint)c).getUpperBound().toString());
                    // types 6 and 7 are limited in characters, all others in bytes
                    if (leaf.getType() == 6 || leaf.getType() == 7) {
                        leaf.addConstraint(new StringLengthMibConstraint(min, max));
                        if (!flowFlag) {
                            break sizeValue;
                        }
                    }
                    leaf.addConstraint(new ByteArrayLengthMibConstraint(min, max));
                }
                if (flowFlag) {
                    break;
                }
            }
            if (!flowFlag) {
                return;
            }
        }
        // A single permitted value, such as an integer syntax limited to (5), becomes an
        // IntMibConstraint for exactly that value.
        if (constraint instanceof ValueConstraint) {
            final int value = Integer.parseInt(((ValueConstraint)constraint).getValue().toString());
            leaf.addConstraint(new IntMibConstraint(value));
            if (!flowFlag) {
                return;
            }
        }
        // Bounds are parsed as long, so values outside the int range can be read and then clamped.
        // A bound that is not numeric keeps the int extreme as its default. For example,
        // 0..4294967295 becomes 0..2147483647, and a non-numeric lower bound becomes -2147483648.
        if (constraint instanceof ValueRangeConstraint) {
            long lowVal = Integer.MIN_VALUE;
            try {
                lowVal = Long.parseLong(((ValueRangeConstraint)constraint).getLowerBound().toString());
            }
            catch (NumberFormatException e) {}
            long highVal = Integer.MAX_VALUE;
            try {
                highVal = Long.parseLong(((ValueRangeConstraint)constraint).getUpperBound().toString());
            }
            catch (NumberFormatException e) {}
            if (lowVal < Integer.MIN_VALUE) {
                lowVal = Integer.MIN_VALUE;
            }
            if (highVal > Integer.MAX_VALUE) {
                highVal = Integer.MAX_VALUE;
            }
            leaf.addConstraint(new IntRangeMibConstraint((int)lowVal, (int)highVal));
            if (!flowFlag) {
                return;
            }
        }
        // Reached only by a constraint kind none of the branches above handled. It is logged, and
        // no constraint is added for it.
        Trace.logError(MibbleLoader.strings[25], MibbleLoader.strings[26]);
    }

    /**
     * Copies enumerated names and their values, as text, onto the node, such as integer enums or
     * bit names. A null array adds nothing.
     */
    private static void applyNamedValues(final MibNode leaf, final MibValueSymbol[] namedValues) {
        final boolean flowFlag = AbstractMibAccess.flowFlag;
        if (namedValues == null) {
            return;
        }
        for (int i = 0; i < namedValues.length; ++i) {
            leaf.addNamedValue(namedValues[i].getName(), namedValues[i].getValue().toString());
            if (flowFlag) {
                break;
            }
        }
    }

    /**
     * Flips a one-character input with 0x5A before decoding. Inputs of any other length pass
     * through unchanged, apart from the array copy.
     */
    private static char[] toXorChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            final int ix = 0;
            chars[ix] ^= '\u005a';
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its position modulo 5: 86, 114, 82, 97,
     * then 90. For example, position 7 gives 7 % 5 = 2 and key 82. The result is interned, so
     * equal decoded strings share one instance.
     */
    private static String decodeString(final char[] chars) {
        int xor = 0;
        for (int length = chars.length, cnt = 0; length > cnt; ++cnt) {
            switch (cnt % 5) {
                case 1: {
                    xor = 114;
                    break;
                }
                case 2: {
                    xor = 82;
                    break;
                }
                case 3: {
                    xor = 97;
                    break;
                }
                case 0: {
                    xor = 86;
                    break;
                }
                default: {
                    xor = 90;
                    break;
                }
            }
            chars[cnt] ^= (char)xor;
        }
        return new String(chars).intern();
    }
}
