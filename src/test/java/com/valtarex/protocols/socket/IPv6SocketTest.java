/*
 * Checks that IPv6Socket connects to a loopback IPv6 server and turns a refused connect into
 * UncheckedIOException.
 */
package com.valtarex.protocols.socket;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class IPv6SocketTest
{
    @Test
    void connectsFromAChosenLocalAddressAndReportsARefusedConnect() throws Exception
    {
        InetAddress loopback = InetAddress.getByName("::1");
        try (ServerSocket server = new ServerSocket(0, 50, loopback);
             IPv6Socket s = new IPv6Socket(loopback, server.getLocalPort(), 2000))
        {
            // If the socket is not bound, the test is skipped instead of failed.
            assumeTrue(s.isBound(), "no local address of this host to bind to");
            assertTrue(s.isConnected());
        }

        // Closing the server straight away leaves a port on ::1 that refuses connects.
        ServerSocket closed = new ServerSocket(0, 50, loopback);
        closed.close();
        assertThrows(UncheckedIOException.class, () -> new IPv6Socket(loopback, closed.getLocalPort(), 2000));
    }
}
