// A small stand-in for the Mibble library (net.percederberg.mibble), written from
// its callers in com.valtarex.protocols.snmp.MibbleLoader. It hands the parsing on
// to org.jsmiparser (jsmiparser-api): a MIB file and the modules it imports, found
// in the folders given with addDir/addResourceDir or, for the base modules that
// those do not hold, in the minimal ones carried beside this class (mibs/).
package net.percederberg.mibble;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.percederberg.mibble.snmp.SnmpAccess;
import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.snmp.SnmpStatus;
import net.percederberg.mibble.type.BitSetType;
import net.percederberg.mibble.type.CompoundConstraint;
import net.percederberg.mibble.type.Constraint;
import net.percederberg.mibble.type.IntegerType;
import net.percederberg.mibble.type.SequenceOfType;
import net.percederberg.mibble.type.SequenceType;
import net.percederberg.mibble.type.SizeConstraint;
import net.percederberg.mibble.type.StringType;
import net.percederberg.mibble.type.ValueConstraint;
import net.percederberg.mibble.type.ValueRangeConstraint;
import net.percederberg.mibble.value.ObjectIdentifierValue;

import org.jsmiparser.parser.SmiDefaultParser;
import org.jsmiparser.smi.SmiIndex;
import org.jsmiparser.smi.SmiMib;
import org.jsmiparser.smi.SmiModule;
import org.jsmiparser.smi.SmiNamedNumber;
import org.jsmiparser.smi.SmiObjectType;
import org.jsmiparser.smi.SmiOidValue;
import org.jsmiparser.smi.SmiPrimitiveType;
import org.jsmiparser.smi.SmiRange;
import org.jsmiparser.smi.SmiRow;
import org.jsmiparser.smi.SmiSymbol;
import org.jsmiparser.smi.SmiTable;
import org.jsmiparser.smi.SmiType;
import org.jsmiparser.util.problem.AbstractProblemEventHandler;
import org.jsmiparser.util.problem.ProblemEvent;

public class MibLoader {

    private static final Pattern MODULE = Pattern.compile("^\\s*([A-Za-z][-\\w]*)\\s*(\\{[^}]*\\})?\\s*DEFINITIONS\\b");
    private static final Pattern IMPORTS = Pattern.compile("\\bIMPORTS\\b([^;]*);");
    private static final Pattern FROM = Pattern.compile("\\bFROM\\s+([A-Za-z][-\\w]*)");

    private final List<File> dirs = new ArrayList<>();
    private final List<String> resourceDirs = new ArrayList<>();

    public void addDir(File dir) {
        dirs.add(dir);
    }

    public void addResourceDir(String dir) {
        resourceDirs.add(dir);
    }

    /**
     * Parses the MIB file together with the modules it imports and returns the
     * module that the file defines.
     */
    public Mib load(File file) throws IOException, MibLoaderException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        String moduleName = moduleName(text);
        if (moduleName == null) {
            MibLoaderLog log = new MibLoaderLog();
            log.add(file + ": no module definition found");
            throw new MibLoaderException(file + ": no module definition found", log);
        }
        // the file and, one by one, the modules that it and they import
        Map<String, URL> modules = new LinkedHashMap<>();
        modules.put(moduleName, file.toURI().toURL());
        List<String> pending = imports(text);
        while (!pending.isEmpty()) {
            String name = pending.remove(0);
            if (modules.containsKey(name)) {
                continue;
            }
            URL url = find(name, file.getAbsoluteFile().getParentFile());
            if (url == null) {
                // left to jsmiparser, which reports the missing module
                continue;
            }
            modules.put(name, url);
            try (InputStream in = url.openStream()) {
                pending.addAll(imports(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1)));
            }
        }

        final MibLoaderLog log = new MibLoaderLog();
        AbstractProblemEventHandler handler = new AbstractProblemEventHandler() {
            @Override
            public void handle(ProblemEvent event) {
                super.handle(event);
                log.add(event.getSeverity() + ": " + event.getLocation() + ": " + event.getLocalizedMessage());
            }
        };
        SmiMib smiMib;
        try {
            SmiDefaultParser parser = new SmiDefaultParser(handler);
            parser.getFileParserPhase().setInputUrls(new ArrayList<>(modules.values()));
            smiMib = parser.parse();
        }
        catch (RuntimeException e) {
            log.add(String.valueOf(e));
            throw new MibLoaderException(file + ": " + e, log);
        }
        SmiModule module = smiMib.findModule(moduleName);
        if (handler.isNotOk() || module == null) {
            throw new MibLoaderException(file + ": " + handler.getTotalCount() + " problem(s) found", log);
        }

        Mib mib = new Mib(moduleName);
        // Type definitions are not added, so unlike Mibble the module holds none of its own
        // MibTypeSymbols.
        for (SmiSymbol symbol : module.getSymbols()) {
            if (symbol instanceof SmiOidValue) {
                SmiOidValue oidValue = (SmiOidValue) symbol;
                // Value symbols other than OBJECT-TYPEs get a bare type here, where Mibble gives
                // the declared type, such as ObjectIdentifierType for an OBJECT IDENTIFIER value.
                MibType type = new MibType(null);
                if (symbol instanceof SmiObjectType) {
                    type = toObjectType((SmiObjectType) symbol, modules);
                }
                mib.addSymbol(new MibValueSymbol(mib, symbol.getId(), toOid(oidValue.getOid()), type));
            }
        }
        return mib;
    }

    private URL find(String name, File ownDir) throws IOException {
        List<File> search = new ArrayList<>(dirs);
        search.add(ownDir);
        for (File dir : search) {
            File[] files = dir.listFiles();
            if (files == null) {
                continue;
            }
            // a file named after the module, with or without extension, else any file defining it
            for (File f : files) {
                if (f.isFile() && (f.getName().equals(name) || f.getName().startsWith(name + "."))) {
                    return f.toURI().toURL();
                }
            }
            for (File f : files) {
                if (f.isFile() && name.equals(moduleName(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1)))) {
                    return f.toURI().toURL();
                }
            }
        }
        ClassLoader loader = MibLoader.class.getClassLoader();
        for (String dir : resourceDirs) {
            URL url = loader.getResource(dir.isEmpty() ? name : dir + "/" + name);
            if (url != null) {
                return url;
            }
        }
        return MibLoader.class.getResource("mibs/" + name);
    }

    private static String moduleName(String text) {
        Matcher m = MODULE.matcher(strip(text));
        return m.find() ? m.group(1) : null;
    }

    private static List<String> imports(String text) {
        List<String> names = new ArrayList<>();
        Matcher m = IMPORTS.matcher(strip(text));
        if (m.find()) {
            Matcher from = FROM.matcher(m.group(1));
            while (from.find()) {
                names.add(from.group(1));
            }
        }
        return names;
    }

    /** The text without comments and quoted strings. */
    private static String strip(String text) {
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '"') {
                int end = text.indexOf('"', i + 1);
                i = end < 0 ? text.length() : end + 1;
                out.append(' ');
            }
            else if (c == '-' && text.startsWith("--", i)) {
                int end = i + 2;
                while (end < text.length() && text.charAt(end) != '\n' && !text.startsWith("--", end)) {
                    end++;
                }
                i = end < text.length() && text.charAt(end) != '\n' ? end + 2 : end;
                out.append(' ');
            }
            else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static ObjectIdentifierValue toOid(int[] oid) {
        ObjectIdentifierValue value = null;
        for (int element : oid) {
            value = new ObjectIdentifierValue(value, element);
        }
        return value;
    }

    private static SnmpObjectType toObjectType(SmiObjectType objectType, Map<String, URL> modules) {
        SnmpAccess access = null;
        if (objectType.getAccessAll() != null) {
            switch (objectType.getAccessAll()) {
                case READ_ONLY: access = SnmpAccess.READ_ONLY; break;
                case READ_WRITE: access = SnmpAccess.READ_WRITE; break;
                case READ_CREATE: access = SnmpAccess.READ_CREATE; break;
                case WRITE_ONLY: access = SnmpAccess.WRITE_ONLY; break;
                case ACCESSIBLE_FOR_NOTIFY: access = SnmpAccess.ACCESSIBLE_FOR_NOTIFY; break;
                default: access = SnmpAccess.NOT_ACCESSIBLE; break;
            }
        }
        SnmpStatus status = null;
        if (objectType.getStatus() != null) {
            switch (objectType.getStatus()) {
                case MANDATORY: status = SnmpStatus.MANDATORY; break;
                case OPTIONAL: status = SnmpStatus.OPTIONAL; break;
                case DEPRECATED: status = SnmpStatus.DEPRECATED; break;
                case OBSOLETE: status = SnmpStatus.OBSOLETE; break;
                default: status = SnmpStatus.CURRENT; break;
            }
        }
        ArrayList index = new ArrayList();
        if (objectType instanceof SmiRow) {
            for (SmiIndex smiIndex : ((SmiRow) objectType).getIndexes()) {
                index.add(toOid(smiIndex.getColumn().getOid()));
            }
        }
        return new SnmpObjectType(toSyntax(objectType, modules), access, status, objectType.getDescription(), index);
    }

    /** The syntax of an object, from its type and the types this one refines. */
    private static MibType toSyntax(SmiObjectType objectType, Map<String, URL> modules) {
        SmiType type = objectType.getType();
        if (objectType instanceof SmiTable) {
            // Tables get a SEQUENCE OF with no element type, where Mibble's carries the row type.
            return new SequenceOfType(null, null);
        }
        if (type == null) {
            return new MibType(null);
        }
        // the first named type of the chain that a module defines (not an ASN.1 built-in one)
        MibTypeSymbol reference = null;
        for (SmiType t = type; t != null && reference == null; t = t.getBaseType()) {
            if (t.getId() != null && t.getModule() != null && modules.containsKey(t.getModule().getId())) {
                reference = new MibTypeSymbol(t.getId());
            }
        }
        if (objectType instanceof SmiRow || type.getFields() != null) {
            // Rows get a SEQUENCE with no elements, where Mibble's lists the row's columns.
            return new SequenceType(reference);
        }
        SmiPrimitiveType primitive = type.getPrimitiveType();
        if (primitive == null || primitive == SmiPrimitiveType.OBJECT_IDENTIFIER) {
            // An OBJECT IDENTIFIER syntax gets a bare MibType here, not Mibble's
            // ObjectIdentifierType.
            return new MibType(reference);
        }
        List<SmiRange> sizes = null;
        List<SmiRange> ranges = null;
        List<SmiNamedNumber> named = null;
        for (SmiType t = type; t != null; t = t.getBaseType()) {
            sizes = sizes != null ? sizes : t.getSizeConstraints();
            ranges = ranges != null ? ranges : t.getRangeConstraints();
            named = named != null ? named : (primitive == SmiPrimitiveType.BITS ? t.getBitFields() : t.getEnumValues());
        }
        switch (primitive) {
            case OCTET_STRING:
            case IP_ADDRESS:
            case OPAQUE:
                return new StringType(reference, sizes == null ? null : new SizeConstraint(toConstraints(sizes)));
            case BITS:
                return new BitSetType(reference, toSymbols(named), null);
            default:
                return new IntegerType(reference, toSymbols(named), toConstraint(ranges));
        }
    }

    private static Constraint toConstraint(List<SmiRange> ranges) {
        if (ranges == null) {
            return null;
        }
        ArrayList constraints = toConstraints(ranges);
        return constraints.size() == 1 ? (Constraint) constraints.get(0) : new CompoundConstraint(constraints);
    }

    private static ArrayList toConstraints(List<SmiRange> ranges) {
        ArrayList constraints = new ArrayList();
        for (SmiRange range : ranges) {
            if (range.isSingle()) {
                constraints.add(new ValueConstraint(range.getMinValue()));
            }
            else {
                constraints.add(new ValueRangeConstraint(range.getMinValue(), range.getMaxValue()));
            }
        }
        return constraints;
    }

    private static MibValueSymbol[] toSymbols(List<SmiNamedNumber> named) {
        if (named == null) {
            return null;
        }
        MibValueSymbol[] symbols = new MibValueSymbol[named.size()];
        for (int i = 0; i < symbols.length; i++) {
            symbols[i] = new MibValueSymbol(null, named.get(i).getId(), named.get(i).getValue(), null);
        }
        return symbols;
    }
}
