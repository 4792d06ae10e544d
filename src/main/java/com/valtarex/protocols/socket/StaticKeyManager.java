/*
 * An X509KeyManager that serves one fixed private key and certificate chain, both given at
 * construction, for every alias. The alias-choosing and alias-listing methods return fixed entries
 * from the strings table and ignore key type, issuers and socket. The getters ignore the alias
 * they receive, so whichever alias the SSL engine asks for, it receives this same key and chain.
 */
package com.valtarex.protocols.socket;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Implements the X509KeyManager to support the making of SSLSockets that use a static set of 
 * PrivateKey and Certificates.
 */
class StaticKeyManager implements X509KeyManager {
    /**
     * Kept as given by the constructor and may be null, which getCertificateChain replaces with an
     * empty array.
     */
    private X509Certificate[] certificateChain;
    private PrivateKey privateKey;
    
    private StaticKeyManager(PrivateKey privateKey, X509Certificate[] certificates) {
        certificateChain = certificates;
        this.privateKey = privateKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        // A null chain is reported as an empty array rather than null.
        if(certificateChain == null){
            return new X509Certificate[0];
        }
        return certificateChain;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PrivateKey getPrivateKey(String alias) {
        // Returns the same key, possibly null, whatever alias is passed.
        return privateKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers,
                    Socket socket) {
        // Always returns strings[1], whatever the key types or issuers are.
        return strings[1];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers,
                    Socket socket) {
        // Always returns strings[0], whatever the key type or issuers are.
        return strings[0];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        // A single-entry list holding strings[3].
        return new String[]{strings[3]};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        // A single-entry list holding strings[2].
        return new String[]{strings[2]};
    }
    
    /**
     * The package-private entry point; it delegates the key and chain to the private constructor.
     */
    StaticKeyManager(PrivateKey key, X509Certificate[] certificates,
                    LruCache cache) {
        this(key, certificates);
    }

    /**
     * Four entries, decoded when the class initialises, before any alias method can be called.
     */
    private static final String[] strings = new String[] {
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
    };
    /**
     * Only a one-character string is changed, by XOR with 0x38; other lengths are returned as
     * plain char arrays.
     */
    private static char[] xorChars(String s)
    {
        char[] chars = s.toCharArray();
        int len = chars.length;
        
        if (len == 1)
        {
            chars[0] = (char) (chars[0] ^ 0x38);
        }
        
        return chars;
    }

    /**
     * XORs each character with a key chosen by its index mod 5, cycling through '\\', 16, 22, 3
     * and '8'. The result is interned.
     */
    private static String decodeString(char[] chars)
    {
        for (int i = 0, y = chars.length; i < y; i++)
        {
            chars[i] = (char) ((int) chars[i] ^ (int) ((i % 5 == 0) ? '\\'
                    : ((i % 5 == 1) ? 16
                            : ((i % 5 == 2) ? 22 : ((i % 5 == 3) ? 3
                                    : (byte) '8')))));
        }
        
        return new String(chars).intern();
    }
}
