/*
 * Keeps its own copy of an encoded RSA public key and hands it out as an X509EncodedKeySpec for a
 * KeyFactory; passing a null array fails with a NullPointerException in the constructor.
 */
package com.valtarex.lib.security;

import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * An RSA public key as the bytes of its standard encoding
 * ({@link java.security.PublicKey#getEncoded()}, X.509 SubjectPublicKeyInfo).
 */
public class RSAEncodedPublicKeySpec
{
    private final byte[] encoded;

    public RSAEncodedPublicKeySpec(byte[] encoded)
    {
        this.encoded = encoded.clone();
    }

    /** @return the key specification that a KeyFactory turns into a PublicKey */
    public KeySpec getKeySpec()
    {
        return new X509EncodedKeySpec(encoded);
    }
}
