/*
 * Checks IPv6ProxyServer from the outside: it relays bytes both ways to a target on ::1, passes on
 * the target's close, gives up when no client comes within its timeout, ends after a refused
 * target connection and accepts only local clients. The second constructor argument serves both as
 * the target port and as the first port the proxy tries to listen on, which is why the tests
 * expect listening ports at or above it.
 */
package com.valtarex.protocols.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.DataInputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class IPv6ProxyServerTest
{
    @Test
    void relaysBothWaysToTheTarget() throws Exception
    {
        try (ServerSocket echo = ProxyServerTest.startEcho())
        {
            IPv6ProxyServer proxy = new IPv6ProxyServer("::1", echo.getLocalPort(), 5000);
            int port = proxy.getPort();
            // The echo server already holds its own port, so the proxy must have moved above it.
            assertTrue(port > echo.getLocalPort());
            try (Socket s = new Socket("localhost", port))
            {
                s.setSoTimeout(5000);
                DataInputStream in = new DataInputStream(s.getInputStream());
                // Two messages over one connection show the relay keeps running after the first.
                for (String text : new String[] { "first message", "second" })
                {
                    s.getOutputStream().write(text.getBytes());
                    byte[] back = new byte[text.length()];
                    in.readFully(back);
                    assertArrayEquals(text.getBytes(), back);
                }
            }
            finally
            {
                proxy.stop();
            }
        }
    }

    @Test
    void targetThatClosesEndsTheClientStream() throws Exception
    {
        try (ServerSocket target = ProxyServerTest.startServer(c -> {
            // The target answers once, and then startServer closes its connection.
            if (c.getInputStream().read() == 0x04)
            {
                c.getOutputStream().write("bye".getBytes());
            }
        }))
        {
            IPv6ProxyServer proxy = new IPv6ProxyServer("::1", target.getLocalPort(), 5000);
            try (Socket s = new Socket("localhost", proxy.getPort()))
            {
                s.setSoTimeout(5000);
                s.getOutputStream().write(0x04);
                byte[] back = new byte[3];
                DataInputStream in = new DataInputStream(s.getInputStream());
                in.readFully(back);
                assertArrayEquals("bye".getBytes(), back);
                // End of stream shows the proxy closes the client side once the target has closed.
                assertEquals(-1, in.read());
            }
            finally
            {
                proxy.stop();
            }
        }
    }

    @Test
    void givesUpWhenNoClientComes() throws Exception
    {
        IPv6ProxyServer proxy = new IPv6ProxyServer("::1", 20000, 200);
        assertTrue(proxy.getPort() >= 20000);
        // Polls up to 100 times 50 ms, five seconds, for the proxy to give up after its 200 ms
        // timeout and report -1.
        for (int i = 0; i < 100 && proxy.getPort() != -1; i++)
        {
            Thread.sleep(50);
        }
        assertEquals(-1, proxy.getPort());
        proxy.stop();

        // no port left to bind from 65536 on
        IPv6ProxyServer unbound = new IPv6ProxyServer("::1", 65536, 200);
        // Ports stop at 65535, so no listening port can be found and getPort must answer -1 within
        // five seconds instead of waiting.
        assertEquals(-1, assertTimeoutPreemptively(Duration.ofSeconds(5), () -> unbound.getPort()));
        unbound.stop();
    }

    @Test
    void stopsAfterTheTargetRefused() throws Exception
    {
        // a port that is taken, so the proxy listens on the next one, but refuses connections
        try (Socket taken = new Socket())
        {
            taken.bind(null);
            IPv6ProxyServer proxy = new IPv6ProxyServer("::1", taken.getLocalPort(), 5000);
            try (Socket s = new Socket("localhost", proxy.getPort()))
            {
                // Waits up to five seconds for the proxy's client thread to start and end; the
                // test passes if stop then returns.
                for (int i = 0; i < 100 && (proxy.client == null || proxy.client.isAlive()); i++)
                {
                    Thread.sleep(50);
                }
                proxy.stop();
            }
        }
    }

    @Test
    void servesOnlyLocalClients() throws Exception
    {
        InetAddress outside = null;
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
        {
            for (InetAddress a : Collections.list(ni.getInetAddresses()))
            {
                // Keeps the last address that is neither loopback nor link-local; the test is
                // skipped when the host has none.
                if (a.isLoopbackAddress() == false && a.isLinkLocalAddress() == false)
                {
                    outside = a;
                }
            }
        }
        assumeTrue(outside != null);
        InetAddress remote = outside;
        IPv6ProxyServer proxy = new IPv6ProxyServer("::1", 20000, 5000);
        try
        {
            // A connection through a non-loopback address must be refused.
            assertThrows(ConnectException.class, () -> new Socket(remote, proxy.getPort()).close());
        }
        finally
        {
            proxy.stop();
        }
    }
}
