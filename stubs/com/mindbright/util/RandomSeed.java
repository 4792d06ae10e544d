// Small stand-in for MindTerm (com.mindbright), written from its callers
// (com.valtarex.protocols.socket.SSHHelper and HelperSSH2TransportEventAdapter).
// Hands on to java.security.SecureRandom, which gathers the entropy that the
// named devices would give.
package com.mindbright.util;

import java.security.SecureRandom;

/** A source of seed bytes. */
public class RandomSeed {
    private static final int POOL_BYTES = 20;

    private final SecureRandom source = new SecureRandom();

    /**
     * @param devRandom the blocking random device
     * @param devURandom the non-blocking random device
     */
    public RandomSeed(String devRandom, String devURandom) {
    }

    public byte[] getBytesBlocking(int count) {
        return source.generateSeed(count);
    }

    public byte[] getBytesBlocking(int count, boolean feedback) {
        return source.generateSeed(count);
    }

    public byte[] getBytes(int count) {
        byte[] bytes = new byte[count];
        source.nextBytes(bytes);
        return bytes;
    }

    /** @return the bits of entropy at hand; the JDK source always has a pool's worth */
    public int getAvailableBits() {
        return POOL_BYTES * 8;
    }
}
