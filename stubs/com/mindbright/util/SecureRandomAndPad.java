// Small stand-in for MindTerm (com.mindbright), written from its callers
// (com.valtarex.protocols.socket.SSHHelper and HelperSSH2TransportEventAdapter).
// Hands on to the com.mindbright.jca.security.SecureRandom it is given.
package com.mindbright.util;

import com.mindbright.jca.security.SecureRandom;

/** The random generator of the SSH transport, also used for packet padding. */
public class SecureRandomAndPad {
    private final SecureRandom random;

    public SecureRandomAndPad(SecureRandom random) {
        this.random = random;
    }

    public void setSeed(byte[] seed) {
        random.setSeed(seed);
    }

    public void setPadSeed(byte[] seed) {
        random.setSeed(seed);
    }
}
