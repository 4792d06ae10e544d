/*
 * Finds every compiled class of the main output, initialises each one and checks that exactly the
 * listed classes fail.
 */
package com.valtarex.protocols;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Every class of the library initialises, but those that read a hidden property or bundle name. */
class ClassesLoadTest {
    /**
     * Names are relative to com.valtarex.protocols; a class missing from this set that fails, or
     * one in it that now loads, both fail the test.
     */
    private static final Set<String> STOP_AT_HIDDEN_NAME = Set.of("adsap2.Adsap2ConnectionPool", "adsap2.Adsap2Server",
            "asmp.AnonymousAsmpConnectionPool", "asmp.AsmpConnectionPool", "asmp.ThreadAsmpRx", "snmp.SnmpMibAccess",
            "snmp.SnmpPeer", "snmp.ThreadSnmpService");

    @Test
    void everyClassInitialises() throws Exception {
        Path root = Paths.get(ClassesLoadTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolveSibling("classes");
        List<String> names;
        try (Stream<Path> files = Files.walk(root.resolve("com/valtarex"))) {
            names = files.map(p -> root.relativize(p).toString()).filter(n -> n.endsWith(".class"))
                    .map(n -> n.substring(0, n.length() - 6).replace('/', '.')).collect(Collectors.toList());
        }
        Set<String> failed = new TreeSet<>();
        for (String name : names) {
            try {
                // Passing true runs static initialisers; Throwable is caught so an initialiser
                // error counts as a failure rather than ending the test.
                Class.forName(name, true, getClass().getClassLoader());
            } catch (Throwable t) {
                failed.add(name.substring("com.valtarex.protocols.".length()));
            }
        }
        assertEquals(new TreeSet<>(STOP_AT_HIDDEN_NAME), failed);
    }
}
