package com.valtarex.protocols.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;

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
            assertTrue(port > echo.getLocalPort());
            try (Socket s = new Socket("::1", port))
            {
                s.setSoTimeout(5000);
                DataInputStream in = new DataInputStream(s.getInputStream());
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
            if (c.getInputStream().read() == 0x04)
            {
                c.getOutputStream().write("bye".getBytes());
            }
        }))
        {
            IPv6ProxyServer proxy = new IPv6ProxyServer("::1", target.getLocalPort(), 5000);
            try (Socket s = new Socket("::1", proxy.getPort()))
            {
                s.setSoTimeout(5000);
                s.getOutputStream().write(0x04);
                byte[] back = new byte[3];
                DataInputStream in = new DataInputStream(s.getInputStream());
                in.readFully(back);
                assertArrayEquals("bye".getBytes(), back);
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
        for (int i = 0; i < 100 && proxy.getPort() != -1; i++)
        {
            Thread.sleep(50);
        }
        assertEquals(-1, proxy.getPort());
        proxy.stop();
    }
}
