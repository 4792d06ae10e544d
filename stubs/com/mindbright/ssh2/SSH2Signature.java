// Small stand-in for MindTerm (com.mindbright), written from its callers
// (com.valtarex.protocols.socket.SSHHelper and HelperSSH2TransportEventAdapter).
// Decodes the SSH host key blob (RFC 4253, "ssh-rsa") that jsch received.
package com.mindbright.ssh2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;

import com.mindbright.jca.security.PublicKey;
import com.mindbright.jca.security.interfaces.RSAPublicKey;

/** The server host key of a key exchange. */
public class SSH2Signature {
    private final byte[] keyBlob;

    SSH2Signature(byte[] keyBlob) {
        this.keyBlob = keyBlob;
    }

    /**
     * @return the host key
     * @throws IOException if the blob is not an RSA key
     */
    public PublicKey getPublicKey() throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(keyBlob));
        String type = new String(readString(in), "US-ASCII");
        if (!type.equals("ssh-rsa")) {
            throw new IOException("unsupported host key type " + type);
        }
        BigInteger exponent = new BigInteger(readString(in));
        BigInteger modulus = new BigInteger(readString(in));
        return new RSAKey(modulus, exponent);
    }

    private static byte[] readString(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }

    private static final class RSAKey implements RSAPublicKey {
        private final BigInteger modulus;
        private final BigInteger exponent;

        RSAKey(BigInteger modulus, BigInteger exponent) {
            this.modulus = modulus;
            this.exponent = exponent;
        }

        public BigInteger getModulus() {
            return modulus;
        }

        public BigInteger getPublicExponent() {
            return exponent;
        }
    }
}
