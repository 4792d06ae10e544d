// Small stand-in for MindTerm (com.mindbright), written from its callers
// (com.valtarex.protocols.socket.SSHHelper and HelperSSH2TransportEventAdapter).
// Hands on to java.security.SecureRandom.
package com.mindbright.jca.security;

/** A random generator seeded with the given bytes. */
public class SecureRandom extends java.security.SecureRandom {
    public SecureRandom(byte[] seed) {
        super(seed);
    }
}
