// Small stand-in for MindTerm (com.mindbright), written from its callers
// (com.valtarex.protocols.socket.SSHHelper and HelperSSH2TransportEventAdapter).
// Only the getters called; SSH2Signature implements it from the host key blob.
package com.mindbright.jca.security.interfaces;

import java.math.BigInteger;

import com.mindbright.jca.security.PublicKey;

/** An RSA public key: modulus and public exponent. */
public interface RSAPublicKey extends PublicKey {
    BigInteger getModulus();

    BigInteger getPublicExponent();
}
