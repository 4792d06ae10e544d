package com.valtarex.protocols.adsap2;

/**
 * Constants shared by the ADSAP2 client, server and messages.
 */
public interface InterfaceAdsap2
{
    /**
     * The cipher suites enabled by default on ADSAP2 TLS connections.
     */
    public static final String ADSAP2_CIPHERS[] = {
        "TLS_AES_128_GCM_SHA256",
        "TLS_AES_256_GCM_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_RSA_WITH_AES_128_CBC_SHA",
        "TLS_RSA_WITH_AES_256_CBC_SHA"
    };
}
