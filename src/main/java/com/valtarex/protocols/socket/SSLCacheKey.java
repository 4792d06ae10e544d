package com.valtarex.protocols.socket;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * A cache key built from the Private Key, Certificate Chain, and Extra Certificates
 */
class SSLCacheKey   
{
    private int hash;
    private PrivateKey privateKey;
    private X509Certificate[] certificates;
    private X509Certificate[] extraCertificates;

    /**
     * Creates a cache key from the given key material
     */
    public SSLCacheKey(PrivateKey privateKey, X509Certificate[] certificates, X509Certificate[] extraCertificates) {
        hash = 0x55555555; // Starting hash 

        this.privateKey = privateKey;
        this.certificates = certificates;
        this.extraCertificates = extraCertificates;
        
        // build hash code by XORing the hash codes of the components;
        // the same hash can be obtained by using different input values.
        if (privateKey != null) {
            hash ^= privateKey.hashCode();
        }
        if (certificates != null) {
            for (int i = 0; i < certificates.length; i++) {
                if (certificates[i] != null) {
                    hash ^= certificates[i].hashCode();
                }
            }
        }
        if (extraCertificates != null) {
            for (int i = 0; i < extraCertificates.length; i++) {
                if (extraCertificates[i] != null) {
                    hash ^= extraCertificates[i].hashCode();
                }
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        return hash;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean equals(Object rhs) {
        SSLCacheKey o = (SSLCacheKey)rhs;
        if (o.hash == hash) {
            if(privateKey == null ? o.privateKey == null : (o.privateKey != null && privateKey.equals(o.privateKey))) {
                if (Arrays.equals(certificates, o.certificates) == false) {
                    return false;
                }
                if (Arrays.equals(extraCertificates, o.extraCertificates) == false) {
                    return false;
                }    
                return true;
            }
        }
        return false;
    }
}
