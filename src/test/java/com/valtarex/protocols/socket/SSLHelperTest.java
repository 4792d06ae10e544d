/*
 * Checks SSLHelper with mutual TLS on loopback. A client and an echo server that each trust only
 * the other's certificate exchange data, and the factory is reused for equal key material. A
 * server certificate missing from the client's trust list fails the handshake.
 */
package com.valtarex.protocols.socket;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

import com.valtarex.lib.security.PKIHelper;

class SSLHelperTest
{
    /**
     * One TLS 1.3 suite and one TLS 1.2 ECDHE suite, offered by the client.
     */
    private static final String[] CIPHERS = { "TLS_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" };

    /** A loopback TLS echo server that requires client authentication, made the way SslConnectionHandler does. */
    private static ServerSocket startServer(PrivateKey key, X509Certificate[] chain, X509Certificate[] trusted)
                    throws IOException
    {
        SSLSocketFactory factory = SSLHelper.getSSLSocketFactory(key, chain, trusted);
        ServerSocket ss = new ServerSocket(0);
        Thread t = new Thread(() -> {
            // The accepted plain socket is wrapped as a server-side TLS socket; autoClose true
            // closes the plain socket along with it.
            try (Socket plain = ss.accept();
                 SSLSocket s = (SSLSocket) factory.createSocket(plain, "127.0.0.1", plain.getPort(), true))
            {
                s.setUseClientMode(false);
                s.setNeedClientAuth(true);
                // Echoes until the client closes; errors are swallowed because a failed handshake
                // shows up on the client side.
                s.getInputStream().transferTo(s.getOutputStream());
            }
            catch (IOException ignore) {}
        });
        // A daemon thread, so one still blocked in accept cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return ss;
    }

    @Test
    void clientCertificateHandshakeCarriesDataAndFactoryIsCached() throws Exception
    {
        KeyPair pair = PKIHelper.getKeyPair();
        X509Certificate[] client = { PKIHelper.generateCertificate("CN=client", pair) };
        X509Certificate[] server = { PKIHelper.generateCertificate("CN=server", pair) };

        SSLSocketFactory factory = SSLHelper.getSSLSocketFactory(pair.getPrivate(), client, server);
        // Cloned arrays with the same certificates must give the same instance, so caching goes by
        // content, not by array identity.
        assertSame(factory, SSLHelper.getSSLSocketFactory(pair.getPrivate(), client.clone(), server.clone()));

        // The server trusts the client certificate and the client trusts the server's; both
        // certificates come from one key pair.
        try (ServerSocket ss = startServer(pair.getPrivate(), server, client);
             SSLSocket s = SSLHelper.createSSLSocket(null, "127.0.0.1", ss.getLocalPort(), 5000, CIPHERS, factory))
        {
            s.getOutputStream().write("hello".getBytes());
            byte[] back = new byte[5];
            // readFully blocks until all five echoed bytes have arrived.
            new DataInputStream(s.getInputStream()).readFully(back);
            assertArrayEquals("hello".getBytes(), back);
        }
    }

    @Test
    void untrustedServerFailsTheHandshake() throws Exception
    {
        KeyPair pair = PKIHelper.getKeyPair();
        X509Certificate[] client = { PKIHelper.generateCertificate("CN=client", pair) };
        X509Certificate[] trusted = { PKIHelper.generateCertificate("CN=server", pair) };
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // A separate RSA key signs the rogue certificate, which is not in the client's trusted
        // list.
        KeyPair rogue = generator.generateKeyPair();
        X509Certificate[] rogueChain = { PKIHelper.generateCertificate("CN=rogue", rogue) };

        SSLSocketFactory factory = SSLHelper.getSSLSocketFactory(pair.getPrivate(), client, trusted);
        try (ServerSocket ss = startServer(rogue.getPrivate(), rogueChain, client))
        {
            assertThrows(IOException.class, () -> SSLHelper.createSSLSocket(null, "127.0.0.1", ss.getLocalPort(),
                            5000, CIPHERS, factory));
        }
    }
}
