// A small stand-in for the Mibble library (net.percederberg.mibble), written from
// its callers in com.valtarex.protocols.snmp.MibbleLoader: a constraint of a type.
package net.percederberg.mibble.type;

public interface Constraint {
}
