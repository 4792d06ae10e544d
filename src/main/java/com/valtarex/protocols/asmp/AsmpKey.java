/*
 * Identifies a connection target together with its credentials: either a private key with client
 * and trusted certificates, or a username and password. Each constructor fills one credential set,
 * leaves the other null and sets certificateBased to match. There are no setters, so a key does
 * not change after construction. equals compares every field, so two keys match only when address,
 * mode and all credentials agree.
 */
package com.valtarex.protocols.asmp;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class AsmpKey
{
    
    private String address = null;
    private boolean certificateBased = false;
    private PrivateKey privateKey = null;
    private X509Certificate clientCertificate = null;
    private X509Certificate trustedCertificate = null;
    private String username = null;
    private String password = null;

    public AsmpKey(String address, PrivateKey privateKey, X509Certificate clientCertificate, X509Certificate trustedCertificate)
    {
        this.address = address;
        this.privateKey = privateKey;
        this.clientCertificate = clientCertificate;
        this.trustedCertificate = trustedCertificate;
        certificateBased = true;
    }
    
    public AsmpKey(String address, String username, String password)
    {
        this.address = address;
        this.username = username;
        this.password = password;
        certificateBased = false;
    }
    
    public String getAddress()
    {
        return address;
    }
    public boolean isCertificateBased()
    {
        return certificateBased;
    }
    public PrivateKey getPrivateKey()
    {
        return privateKey;
    }
    public X509Certificate getClientCertificate()
    {
        return clientCertificate;
    }
    public X509Certificate getTrustedCertificate()
    {
        return trustedCertificate;
    }
    public String getUsername()
    {
        return username;
    }
    public String getPassword()
    {
        return password;
    }
    
    /**
     * Hashes only the address. This stays consistent with equals because equal keys must share an
     * address; keys for one address with different credentials get the same hash but compare
     * unequal.
     */
    public int hashCode()
    {
        return address.hashCode();
    }
    
    public boolean equals(Object object)
    {
        if (!(object instanceof AsmpKey))
            return false;
        AsmpKey key = (AsmpKey)object;
        return objectsEqual(address, key.address)
            && certificateBased == key.certificateBased
            && objectsEqual(privateKey, key.privateKey)
            && objectsEqual(clientCertificate, key.clientCertificate)
            && objectsEqual(trustedCertificate, key.trustedCertificate)
            && objectsEqual(username, key.username)
            && objectsEqual(password, key.password);
    }
    
    /**
     * Null-safe comparison: two nulls match, a single null does not, and otherwise the result
     * comes from the first object's equals.
     */
    private boolean objectsEqual(Object obj1, Object obj2)
    {
        if (obj1 == null)
            return (obj2 == null);
        if (obj2 == null)
            return false;
        return obj1.equals(obj2);
    }

}
