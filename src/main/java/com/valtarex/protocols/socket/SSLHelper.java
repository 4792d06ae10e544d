/*
 * Builds TLS socket factories from a private key, its certificate chain and trusted certificates,
 * keeps them in a shared cache, and opens SSL sockets with them. createSSLSocket wraps a given or
 * newly connected plain socket with such a factory and returns only after the handshake listener
 * reports completion in time; on failure the socket is closed before the exception leaves.
 */
package com.valtarex.protocols.socket;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes SSL socket factories for a private key, its certificate chain and the
 * certificates to trust, and SSL sockets that have completed their handshake.
 */
public class SSLHelper {
    /** Alternative control flow switch for callers. */
    public static boolean flowFlag = false;

    private static final int MAX_CACHE_SIZE = 16;

    // factories by key material, least recently used dropped first
    private static final LruCache cache = new LruCache(MAX_CACHE_SIZE, 0.75f, true);

    private SSLHelper() {
    }

    /**
     * @return the most entries the factory cache holds; a further one drops the eldest
     */
    public static int getMaxCacheSize() {
        return MAX_CACHE_SIZE;
    }

    /**
     * Returns an SSLSocketFactory that presents the given key and chain and
     * trusts the given certificates; the same key material gets the same factory.
     *
     * @param privateKey the private key of the local side
     * @param certificates its certificate chain
     * @param trustedCertificates the certificates of the peers to trust
     */
    public static SSLSocketFactory getSSLSocketFactory(PrivateKey privateKey, X509Certificate[] certificates,
                    X509Certificate[] trustedCertificates) throws IOException {
        SSLCacheKey key = new SSLCacheKey(privateKey, certificates, trustedCertificates);
        // Lookup, build and put all happen under the cache lock, so two callers with equal keys
        // never build two factories and the cache is never used by two threads at once.
        synchronized (cache) {
            SSLSocketFactory factory = (SSLSocketFactory) cache.get(key);
            if (factory == null) {
                try {
                    KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    // Loading from a null stream gives an empty key store that the loop below
                    // fills; with null trustedCertificates it stays empty.
                    trustStore.load(null, null);
                    if (trustedCertificates != null) {
                        for (int i = 0; i < trustedCertificates.length; i++) {
                            // Entries are named by their array index, "0", "1" and so on, so every
                            // certificate gets its own alias.
                            trustStore.setCertificateEntry(Integer.toString(i), trustedCertificates[i]);
                        }
                    }
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init(trustStore);

                    SSLContext context = SSLContext.getInstance("TLS"); //$NON-NLS-1$
                    context.init(new KeyManager[] { new StaticKeyManager(privateKey, certificates, cache) },
                                    tmf.getTrustManagers(), null);
                    factory = context.getSocketFactory();
                }
                catch (GeneralSecurityException e) {
                    // The exception leaves before put, so nothing is cached for this key and the
                    // next call tries the build again.
                    throw new IOException(e);
                }
                cache.put(key, factory);
            }
            return factory;
        }
    }

    /**
     * Makes an SSL socket over the given socket, or over a new connection to
     * host and port when it is null, and completes the handshake.
     *
     * @param socket a connected socket, or null
     * @param host the host to connect to
     * @param port the port to connect to
     * @param timeout connect, read and handshake timeout in ms
     * @param ciphers the cipher suites to enable, or null for the default ones
     * @param factory the factory from getSSLSocketFactory
     * @throws ExceptionRequestFailed when the handshake does not complete in time
     */
    public static SSLSocket createSSLSocket(Socket socket, String host, int port, int timeout, String[] ciphers,
                    SSLSocketFactory factory) throws IOException, ExceptionRequestFailed {
        if (socket == null) {
            socket = new Socket();
            try {
                // The connect waits at most timeout ms; a timeout of 0 waits without limit.
                socket.connect(new InetSocketAddress(host, port), timeout);
            }
            catch (IOException e) {
                // A socket made here is closed on failure; one passed in by the caller is not
                // touched at this point.
                socket.close();
                throw e;
            }
        }
        // With autoClose true, closing sslSocket also closes the plain socket beneath, which the
        // catch blocks rely on.
        SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, host, port, true);
        try {
            if (ciphers != null) {
                sslSocket.setEnabledCipherSuites(ciphers);
            }
            SSLHandshakeCompletedListener listener = new SSLHandshakeCompletedListener();
            sslSocket.addHandshakeCompletedListener(listener);
            sslSocket.setSoTimeout(timeout);
            sslSocket.startHandshake();

            // the listener is told on a thread of its own
            long end = System.currentTimeMillis() + timeout;
            while (!listener.isHandshakeCompleted()) {
                if (timeout > 0 && System.currentTimeMillis() > end) {
                    throw new ExceptionRequestFailed();
                }
                Thread.sleep(10);
            }
            sslSocket.removeHandshakeCompletedListener(listener);
            return sslSocket;
        }
        catch (InterruptedException e) {
            // An interrupt during the wait also ends the attempt as a failed request, closing the
            // SSL socket and the plain one beneath.
            sslSocket.close();
            throw new ExceptionRequestFailed();
        }
        catch (IOException | ExceptionRequestFailed e) {
            sslSocket.close();
            throw e;
        }
    }
}
