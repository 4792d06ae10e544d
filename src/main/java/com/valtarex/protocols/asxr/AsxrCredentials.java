/*
 * Bundles a host, a client private key, a client certificate chain and a set of trusted
 * certificates into one value that can serve as a hash map key. The constructor stores all four,
 * equals compares them field by field, and hashCode folds their hashes together so that equal
 * instances hash alike.
 */
package com.valtarex.protocols.asxr;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Class which wraps the various credentials objects for lookup in a HashMap
 */
public class AsxrCredentials
{
    public AsxrCredentials( String iHost,
                            PrivateKey iClientKey,
                            X509Certificate[] iClientCertificateChain,
                            X509Certificate[] iTrustedCertificates )
    {
        // The arrays are kept as given rather than copied, so later changes through the caller's
        // references show up in equals and hashCode.
        host = iHost;
        clientKey = iClientKey;
        clientCertificateChain = iClientCertificateChain;
        trustedCertificates = iTrustedCertificates;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object xRef )
    {
        AsxrCredentials xRefCredentials = (AsxrCredentials)xRef;

        // Host and key match when both are null or when equals holds. Arrays.equals treats two
        // null arrays as equal, and otherwise needs the same elements in the same order.
        return( (xRefCredentials.host == null ? host == null : host != null && host.equals( xRefCredentials.host ))
                && (Arrays.equals( clientCertificateChain, xRefCredentials.clientCertificateChain ))
                && (Arrays.equals( trustedCertificates, xRefCredentials.trustedCertificates ))
                && (xRefCredentials.clientKey == null ? clientKey == null : clientKey != null && clientKey.equals( xRefCredentials.clientKey )) );
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // XOR ignores element order, and two equal items cancel out. For example, a chain holding
        // the same certificate twice adds nothing to the hash.
        int result = 1126793331;

        if( host != null ) {
            result ^= host.hashCode();
        }

        if( clientKey != null ) {
            result ^= clientKey.hashCode();
        }

        if( clientCertificateChain != null ) {
            for( int i = 0, n = clientCertificateChain.length; n > i; i++ ) {
                if( clientCertificateChain[ i ] != null ) {
                    result ^= clientCertificateChain[ i ].hashCode();
                }
            }
        }

        if( trustedCertificates != null ) {
            for( int i = 0, n = trustedCertificates.length; n > i; i++ ) {
                if( trustedCertificates[ i ] != null ) {
                    result ^= trustedCertificates[ i ].hashCode();
                }
            }
        }

        return( result );
    }

    /**
     * @return Returns the host.
     */
    public String getHost()
    {
        return host;
    }

    /**
     * @return Returns the clientCertificateChain.
     */
    public X509Certificate[] getClientCertificateChain()
    {
        return clientCertificateChain;
    }

    /**
     * @return Returns the clientKey.
     */
    public PrivateKey getClientKey()
    {
        return clientKey;
    }

    /**
     * @return Returns the trustedCertificates.
     */
    public X509Certificate[] getTrustedCertificates()
    {
        return trustedCertificates;
    }

    /**
     * Each field is written only in the constructor.
     */
    private String host;
    private PrivateKey clientKey;
    private X509Certificate[] clientCertificateChain;

    private X509Certificate[] trustedCertificates;
}
