/*
 * Drives a ProxyServer on a free port with real sockets: each test registers sessions for a
 * target, opens tunnels by sending the wire-form open request and reading the reply status, then
 * checks relaying, refusals and bad input. setUp starts a fresh echo target and server for every
 * test and tearDown stops both; startServer and startEcho also serve IPv6ProxyServerTest.
 */
package com.valtarex.protocols.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProxyServerTest
{
    private ServerSocket echo;
    private ProxyServer server;

    @BeforeEach
    void setUp() throws IOException
    {
        echo = startEcho();
        server = new ProxyServer(0);
        server.start();
    }

    @AfterEach
    void tearDown() throws IOException
    {
        server.stop();
        echo.close();
    }

    /** What a test server does with one connection, which is then closed. */
    interface Connection
    {
        void serve(Socket s) throws IOException;
    }

    /** A loopback server, one thread per connection. */
    static ServerSocket startServer(Connection connection) throws IOException
    {
        ServerSocket ss = new ServerSocket(0);
        // The accept loop runs on a daemon thread so it never keeps the JVM alive; each connection
        // gets its own thread.
        Thread t = new Thread(() -> {
            try
            {
                while (true)
                {
                    Socket s = ss.accept();
                    new Thread(() -> {
                        // The socket is closed when serve returns, which is how a test target
                        // signals end of stream.
                        try (Socket c = s)
                        {
                            connection.serve(c);
                        }
                        catch (IOException ignore) {}
                    }).start();
                }
            }
            catch (IOException closed) {}
        });
        t.setDaemon(true);
        t.start();
        return ss;
    }

    /** A loopback echo server. */
    static ServerSocket startEcho() throws IOException
    {
        return startServer(c -> c.getInputStream().transferTo(c.getOutputStream()));
    }

    private Socket connect() throws IOException
    {
        Socket s = new Socket("127.0.0.1", server.getPort());
        // A read that gets nothing for 5 s throws instead of hanging the test.
        s.setSoTimeout(5000);
        return s;
    }

    /** Sends an OPEN_TUNNEL_REQUEST in wire form and returns the reply's status. */
    private static int open(Socket s, long sessionId) throws IOException
    {
        // Example: header 1 + 4 + 1 + 4 = 10 bytes; body = field id 1 + size 2 + session id 8 +
        // FIELD_TERM 1 = 12, the length written; plus the trailer, 23 bytes.
        ByteBuffer b = ByteBuffer.allocate(23);
        b.put((byte) AppConstants.SOH).put("ABCD".getBytes()).put((byte) AppConstants.OPEN_TUNNEL_REQUEST).putInt(12);
        b.put((byte) AppConstants.OPEN_TUNNEL_REQUEST_FIELD_SESSION_ID).putShort((short) 8).putLong(sessionId);
        b.put((byte) AppConstants.FIELD_TERM).put((byte) AppConstants.TRAILER);
        s.getOutputStream().write(b.array());

        // the reply as ProxyPacket.toByteArray writes it
        DataInputStream in = new DataInputStream(s.getInputStream());
        assertEquals(AppConstants.SOH, in.readUnsignedByte());
        assertEquals(AppConstants.OPEN_TUNNEL_REPLY, in.readUnsignedByte());
        assertEquals(5, in.readInt());
        byte[] body = new byte[5];
        in.readFully(body);
        assertEquals(AppConstants.OPEN_TUNNEL_REPLY_FIELD_STATUS, body[0]);
        assertEquals(AppConstants.TRAILER, in.readUnsignedByte());
        // The status is the byte after the field id and its two-byte size, read as a signed byte.
        return body[3];
    }

    private static void assertEchoes(Socket s, String text) throws IOException
    {
        OutputStream out = s.getOutputStream();
        out.write(text.getBytes());
        out.flush();
        byte[] back = new byte[text.length()];
        new DataInputStream(s.getInputStream()).readFully(back);
        assertArrayEquals(text.getBytes(), back);
    }

    private static void assertClosed(Socket s) throws IOException
    {
        InputStream in = s.getInputStream();
        // -1 means the proxy closed the connection; with the 5 s timeout a connection still open
        // fails with a timeout instead.
        assertEquals(-1, in.read());
    }

    @Test
    void twoTunnelsRelayTheirOwnData() throws IOException
    {
        long a = server.createSession("127.0.0.1", echo.getLocalPort()).getId();
        long b = server.createSession("127.0.0.1", echo.getLocalPort()).getId();
        try (Socket one = connect(); Socket two = connect())
        {
            assertEquals(ProxyServer.STATUS_OK, open(one, a));
            assertEquals(ProxyServer.STATUS_OK, open(two, b));
            assertEchoes(one, "first tunnel");
            assertEchoes(two, "second");
            assertEchoes(one, "first again");
        }
    }

    @Test
    void targetThatClosesHasAllItsBytesRelayed() throws IOException
    {
        byte[] reply = new byte[50000];
        // A fixed seed keeps the 50000 bytes the same in every run.
        new Random(1).nextBytes(reply);
        try (ServerSocket target = startServer(c -> c.getOutputStream().write(reply)))
        {
            // Repeated twenty times with a new session each, and the whole reply must arrive
            // before end of stream, so bytes the target sent just before closing are not lost.
            for (int i = 0; i < 20; i++)
            {
                long id = server.createSession("127.0.0.1", target.getLocalPort()).getId();
                try (Socket s = connect())
                {
                    assertEquals(ProxyServer.STATUS_OK, open(s, id));
                    assertArrayEquals(reply, s.getInputStream().readAllBytes());
                }
            }
        }
    }

    @Test
    void refusesUnknownExpiredAndUnreachableSessions() throws Exception
    {
        ProxyServer.Session expired = server.createSession("127.0.0.1", echo.getLocalPort());
        Field expiry = ProxyServer.Session.class.getDeclaredField("expiry");
        expiry.setAccessible(true);
        // Sets the private expiry to 0 so the session counts as expired.
        expiry.setLong(expired, 0);

        ServerSocket closedPort = new ServerSocket(0);
        // Binding and then closing leaves a port with no listener, so the proxy's connect fails.
        closedPort.close();
        long unreachable = server.createSession("127.0.0.1", closedPort.getLocalPort()).getId();

        // The first id is expected to match no session.
        long[] ids = { expired.getId() + 1, expired.getId(), unreachable };
        int[] statuses = { ProxyServer.STATUS_UNKNOWN_SESSION, ProxyServer.STATUS_SESSION_EXPIRED,
                ProxyServer.STATUS_CONNECT_FAILED };
        for (int i = 0; i < ids.length; i++)
        {
            try (Socket s = connect())
            {
                assertEquals(statuses[i], open(s, ids[i]));
                // After every refusal the proxy also closes the connection.
                assertClosed(s);
            }
        }
    }

    @Test
    void malformedHeaderClosesOnlyThatClient() throws IOException
    {
        try (Socket bad = connect())
        {
            // Differs from the packets below in its first byte and declares a zero body length.
            bad.getOutputStream().write(new byte[] { 2, 'A', 'B', 'C', 'D', 1, 0, 0, 0, 0 });
            assertClosed(bad);
        }
        // a negative body length, and a body too short for a field's id and size
        for (byte[] packet : new byte[][] { { 1, 'A', 'B', 'C', 'D', 1, -1, -1, -1, -1 },
                { 1, 'A', 'B', 'C', 'D', 1, 0, 0, 0, 1, 7, AppConstants.TRAILER } })
        {
            try (Socket bad = connect())
            {
                bad.getOutputStream().write(packet);
                assertClosed(bad);
            }
        }
        // A client served correctly after all three shows that a bad packet ends only its own
        // connection.
        long id = server.createSession("127.0.0.1", echo.getLocalPort()).getId();
        try (Socket good = connect())
        {
            assertEquals(ProxyServer.STATUS_OK, open(good, id));
            assertEchoes(good, "still serving");
        }
    }

    @Test
    void queuedDataFollowsWhatTheBaseBufferHolds() throws IOException
    {
        try (ServerSocketChannel listener = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
                SocketChannel channel = SocketChannel.open(listener.getLocalAddress());
                Socket peer = listener.accept().socket();
                Selector selector = Selector.open())
        {
            // The first buffer is empty after flip, position and limit both 0; the second holds
            // "base", which must go out before anything queued.
            SocketAttachment attachment = new SocketAttachment(channel, selector, this,
                    ByteBuffer.allocate(16).flip(), ByteBuffer.wrap("base".getBytes()));
            attachment.write("queued".getBytes());
            // Selects and writes until the attachment drops its interest in OP_WRITE, taken here
            // as everything being sent.
            while ((attachment.key.interestOps() & SelectionKey.OP_WRITE) != 0)
            {
                selector.select();
                selector.selectedKeys().clear();
                attachment.doWrite();
            }
            peer.setSoTimeout(5000);
            byte[] back = new byte[10];
            new DataInputStream(peer.getInputStream()).readFully(back);
            assertArrayEquals("basequeued".getBytes(), back);
        }
    }
}
