/*
 * Holds one lazily generated 2048-bit RSA key pair for the process and builds self-signed X.509
 * certificates with BouncyCastle. getKeyPair creates the pair on its first call and returns that
 * same pair afterwards. generateCertificate works with any pair it is given and uses the subject
 * name as the issuer too.
 */
package com.valtarex.lib.security;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Key material of this application: one RSA key pair, made on first use, and
 * X.509 certificates signed with a key pair's private key.
 */
public final class PKIHelper
{
    /**
     * One year of 365 days in ms, which is 31,536,000,000; the L suffix keeps the product in long
     * arithmetic, because the value exceeds the int range.
     */
    private static final long VALIDITY_MS = 365L * 24 * 60 * 60 * 1000;

    private static KeyPair keyPair;

    private PKIHelper()
    {
    }

    /** @return the application's RSA key pair */
    public static synchronized KeyPair getKeyPair() throws GeneralSecurityException
    {
        // The method is synchronized, so concurrent first calls still produce a single pair.
        if (keyPair == null)
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        }
        return keyPair;
    }

    /**
     * Makes a certificate for the pair's public key, signed with its private
     * key, valid from now for a year.
     * 
     * @param subject
     *            the subject's distinguished name, e.g. "CN=host"; also the issuer
     */
    public static X509Certificate generateCertificate(String subject, KeyPair pair) throws GeneralSecurityException
    {
        X500Name name = new X500Name(subject);
        long now = System.currentTimeMillis();
        // The serial number is the creation time in ms, and notBefore lies one minute before now,
        // so a peer whose clock runs slightly behind already accepts the certificate.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now
                - 60000), new Date(now + VALIDITY_MS), name, pair.getPublic());
        try
        {
            return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder(
                    "SHA256withRSA").build(pair.getPrivate())));
        }
        catch (OperatorCreationException e)
        {
            throw new GeneralSecurityException(e);
        }
    }
}
