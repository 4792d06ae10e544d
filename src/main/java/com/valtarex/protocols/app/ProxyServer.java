/*
 * Runs a non-blocking tunnel relay on a single selector thread. createSession, which may be called
 * from any thread, registers a random id for a target host and port. A client then sends an
 * OPEN_TUNNEL_REQUEST carrying that id, and the selector thread connects to the target, replies
 * with a status byte and relays bytes both ways until one side ends. The tunnels map is touched
 * only by the selector thread, while sessions is shared and locked. start must run before getPort
 * or stop, since both use objects it creates.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * ProxyServer: the App tunnel server.
 *
 * A single selector thread accepts tunnel clients, reads their
 * OPEN_TUNNEL_REQUEST packet, connects to the host and port of the session the
 * request names, answers with an OPEN_TUNNEL_REPLY whose status field tells the
 * outcome and then relays the bytes both ways. Each direction uses one buffer
 * that is the read buffer of one side's SocketAttachment and the write buffer
 * of the other's. When one side's stream ends, the other side still writes
 * what that side sent, then the tunnel closes.
 */
public class ProxyServer implements Runnable
{
    /** Status values of the OPEN_TUNNEL_REPLY status field. */
    public static final int STATUS_OK = 0;
    /**
     * Sent when the request has no session id field or names an id that is not registered.
     */
    public static final int STATUS_UNKNOWN_SESSION = 1;
    /**
     * Sent when the id is known but past its expiry; the session is dropped from the map at the
     * same time.
     */
    public static final int STATUS_SESSION_EXPIRED = 2;
    /**
     * Sent when the connect to the session's host and port fails or times out.
     */
    public static final int STATUS_CONNECT_FAILED = 3;

    /**
     * Size of each direction's buffer; one side reads at most this much before the other side
     * writes it out.
     */
    private static final int BUFFER_SIZE = 16384;
    /**
     * Limit in ms for the outgoing connect, and also for stop's wait on the selector thread.
     */
    private static final int CONNECT_TIMEOUT = 10000;

    // Port to listen on (AppConstants.APP_PORT, or 0 for any free port)
    private int port;

    private ServerSocketChannel serverChannel = null;
    private Selector selector = null;
    private Thread thread = null;
    /**
     * Volatile because stop writes it from another thread while run reads it.
     */
    private volatile boolean running = false;

    private final HashMap<Long, Session> sessions = new HashMap<Long, Session>();
    /**
     * Session ids are drawn from this generator over the whole long range.
     */
    private final SecureRandom random = new SecureRandom();

    // Tunnel of every open SocketAttachment, client and target side alike
    private final HashMap<SocketAttachment, Tunnel> tunnels = new HashMap<SocketAttachment, Tunnel>();

    /**
     * Creates a server for the given port; start() opens it.
     *
     * @param port the port to listen on, normally AppConstants.APP_PORT
     */
    public ProxyServer(int port)
    {
        this.port = port;
    }

    /**
     * Binds the port and starts the selector thread.
     */
    public void start() throws IOException
    {
        selector = Selector.open();
        serverChannel = ServerSocketChannel.open();
        serverChannel.socket().bind(new InetSocketAddress(port));
        // The channel must be non-blocking before register, which otherwise throws
        // IllegalBlockingModeException; running is set before the thread starts so that its loop
        // runs.
        serverChannel.configureBlocking(false);
        serverChannel.register(selector, SelectionKey.OP_ACCEPT);
        running = true;
        thread = new Thread(this, "ProxyServer"); //$NON-NLS-1$
        thread.start();
    }

    /**
     * @return the port the server is bound to
     */
    public int getPort()
    {
        // Reports the port actually bound, which differs from the constructor's argument when that
        // argument was 0.
        return serverChannel.socket().getLocalPort();
    }

    /**
     * Stops the selector thread, which closes every tunnel and the port.
     */
    public void stop()
    {
        running = false;
        // wakeup makes a blocked select return so the loop sees running as false; the finally
        // block in run then closes the tunnels and the port.
        selector.wakeup();
        try
        {
            thread.join(CONNECT_TIMEOUT);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Registers a session that a tunnel client may open a tunnel for.
     *
     * @param host the host the tunnel connects to
     * @param port the port the tunnel connects to
     * @return the session; its id goes in the OPEN_TUNNEL_REQUEST
     */
    public Session createSession(String host, int port)
    {
        synchronized (sessions)
        {
            // An id that is already registered is drawn again, so ids stay unique among registered
            // sessions.
            long id;
            do
            {
                id = random.nextLong();
            }
            while (sessions.containsKey(Long.valueOf(id)));
            Session session = new Session(this, id, host, port);
            sessions.put(Long.valueOf(id), session);
            return session;
        }
    }

    /**
     * The selector loop.
     */
    @Override
    public void run()
    {
        try
        {
            while (running)
            {
                // SocketAttachment.write() wakes the selector and updates its
                // interest while holding this lock
                synchronized (this)
                {
                }
                selector.select();
                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                while (keys.hasNext())
                {
                    SelectionKey key = keys.next();
                    // The selector never clears its selected set, so each key is removed here or
                    // it would be handled again in the next round.
                    keys.remove();
                    // A key that is no longer valid, for example because its channel was closed
                    // earlier in this round, is skipped.
                    if (key.isValid() == false)
                    {
                        continue;
                    }
                    if (key.channel() == serverChannel)
                    {
                        accept();
                    }
                    else
                    {
                        handle((SocketAttachment) key.attachment());
                    }
                }
            }
        }
        catch (IOException ex)
        {
            Trace.logError("ProxyServer", "selector loop failed", ex); //$NON-NLS-1$ //$NON-NLS-2$
        }
        finally
        {
            // The values are copied first because close removes entries from tunnels while this
            // loop runs.
            for (Tunnel tunnel : new ArrayList<Tunnel>(tunnels.values()))
            {
                close(tunnel);
            }
            try
            {
                serverChannel.close();
                selector.close();
            }
            catch (IOException ignore) {}
        }
    }

    private void accept() throws IOException
    {
        // In non-blocking mode, accept returns null when no connection is pending any more.
        SocketChannel channel = serverChannel.accept();
        if (channel == null)
        {
            return;
        }
        // empty buffers, flipped as SocketAttachment expects them
        ByteBuffer fromClient = ByteBuffer.allocate(BUFFER_SIZE);
        // flip on a fresh buffer sets its limit to 0, so each buffer starts with nothing to write.
        fromClient.flip();
        ByteBuffer fromTarget = ByteBuffer.allocate(BUFFER_SIZE);
        fromTarget.flip();

        Tunnel tunnel = new Tunnel();
        try
        {
            // The argument order is read buffer then write buffer: the client reads into
            // fromClient and writes from fromTarget. Only the client side is mapped until
            // openTunnel adds the target.
            tunnel.client = new SocketAttachment(channel, selector, this, fromClient, fromTarget);
        }
        catch (IOException ex)
        {
            channel.close();
            return;
        }
        tunnels.put(tunnel.client, tunnel);
    }

    private void handle(SocketAttachment attachment)
    {
        Tunnel tunnel = tunnels.get(attachment);
        // Events of an attachment that is no longer in tunnels are ignored.
        if (tunnel == null)
        {
            return;
        }
        try
        {
            if (tunnel.closing)
            {
                // close once what is left to write has gone out
                attachment.doWrite();
                // The tunnel closes only once the key no longer asks for OP_WRITE; otherwise it
                // waits for the next writable event.
                if ((attachment.key.interestOps() & SelectionKey.OP_WRITE) == 0)
                {
                    close(tunnel);
                }
                return;
            }
            if (tunnel.target == null)
            {
                // The request may arrive in pieces, and each readable event adds to it until it is
                // complete.
                tunnel.request.read(attachment.channel);
                if (tunnel.request.isComplete())
                {
                    openTunnel(tunnel);
                }
                return;
            }
            // Writing first frees room in the peer's read buffer, because the two sides share that
            // buffer.
            attachment.doWrite();
            try
            {
                attachment.doRead();
            }
            catch (IOException ex)
            {
                // the stream ended: doRead left the buffer compacted, and the
                // other side still writes what it holds before the tunnel closes
                attachment.getReadBuffer().flip();
                attachment.key.interestOps(0);
                tunnel.closing = true;
            }

            // what one side read is what the other side writes, and the
            // other way round
            SocketAttachment peer = (attachment == tunnel.client) ? tunnel.target : tunnel.client;
            // This side's read buffer is the peer's write buffer, so newly read data makes the
            // peer writable.
            peer.updateWriteInterest();
            if (tunnel.closing)
            {
                // While closing, the peer keeps only write interest; when nothing is left to
                // write, its interest is zero and the tunnel closes at once.
                peer.key.interestOps(peer.key.interestOps() & SelectionKey.OP_WRITE);
                if (peer.key.interestOps() == 0)
                {
                    close(tunnel);
                }
                return;
            }
            // This side has written from the peer's read buffer, so the peer may read again.
            peer.updateReadInterest();
        }
        catch (IOException ex)
        {
            // Any other I/O failure closes both sides without draining them.
            close(tunnel);
        }
    }

    private void openTunnel(Tunnel tunnel) throws IOException
    {
        ProxyPacket request = tunnel.request;
        // A malformed packet or a packet with a different command closes the connection without a
        // reply.
        if (request.isValid() == false || request.getCmd() != AppConstants.OPEN_TUNNEL_REQUEST)
        {
            Trace.logError("ProxyServer", "bad request " + request); //$NON-NLS-1$ //$NON-NLS-2$
            close(tunnel);
            return;
        }

        Session session = null;
        if (request.containsField(AppConstants.OPEN_TUNNEL_REQUEST_FIELD_SESSION_ID))
        {
            long id = 0;
            byte[] data = request.getField(AppConstants.OPEN_TUNNEL_REQUEST_FIELD_SESSION_ID);
            for (int i = 0; i < data.length; i++)
            {
                // The bytes form a big-endian number: {0x01, 0x02} gives 0x0102 = 258. With more
                // than eight bytes, only the last eight count.
                id = (id << 8) | (data[i] & 0x00ff);
            }
            synchronized (sessions)
            {
                session = sessions.get(Long.valueOf(id));
                if (session != null && session.isExpired())
                {
                    // An expired session is dropped from the map but kept locally, so the reply
                    // says expired rather than unknown.
                    sessions.remove(Long.valueOf(id));
                }
            }
        }

        int status;
        if (session == null)
        {
            status = STATUS_UNKNOWN_SESSION;
        }
        else if (session.isExpired())
        {
            status = STATUS_SESSION_EXPIRED;
        }
        else
        {
            SocketChannel channel = SocketChannel.open();
            try
            {
                // The new channel is still in blocking mode here, so connect waits up to
                // CONNECT_TIMEOUT before failing.
                channel.socket().connect(new InetSocketAddress(session.getHost(), session.getPort()), CONNECT_TIMEOUT);
                // The target gets the client's buffers crosswise: it reads into the buffer the
                // client writes from, and writes from the buffer the client reads into.
                tunnel.target = new SocketAttachment(channel, selector, this,
                        tunnel.client.getBaseWriteBuffer(), tunnel.client.getReadBuffer());
                tunnels.put(tunnel.target, tunnel);
                status = STATUS_OK;
            }
            catch (IOException ex)
            {
                Trace.logError("ProxyServer", "cannot connect to " + session.getHost() + ":" + session.getPort(), ex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                channel.close();
                status = STATUS_CONNECT_FAILED;
            }
        }
        // On any failure the tunnel is marked closing, so handle closes it once the reply has been
        // written.
        tunnel.closing = (status != STATUS_OK);

        ProxyPacket reply = new ProxyPacket(AppConstants.OPEN_TUNNEL_REPLY);
        reply.addField(AppConstants.OPEN_TUNNEL_REPLY_FIELD_STATUS, new byte[] { (byte) status });
        // The reply goes out through the client's write buffer like relayed data. A session stays
        // registered after a successful open, so its id can open further tunnels until it expires.
        tunnel.client.write(reply.toByteArray());
    }

    private void close(Tunnel tunnel)
    {
        // Both entries leave the map before their channels close; target is null when the tunnel
        // never opened.
        tunnels.remove(tunnel.client);
        tunnel.client.close();
        if (tunnel.target != null)
        {
            tunnels.remove(tunnel.target);
            tunnel.target.close();
        }
    }

    /**
     * A tunnel client, its request and, once open, the target connection.
     */
    private static class Tunnel
    {
        SocketAttachment client;
        /**
         * Null until openTunnel connects; while it is null, handle reads the request.
         */
        SocketAttachment target;
        final ProxyPacket request = new ProxyPacket();
        /**
         * Set on stream end or a failed open; after that, each side only writes what is left.
         */
        boolean closing = false;
    }

/**
 * A target registered by createSession, made of an id, a host, a port and an expiry one hour after
 * creation. The private constructor keeps creation inside ProxyServer.
 */
public static class Session
{
    private long id;
    private long expiry;
    private String host;
    private int port;

    final ProxyServer server;

    private Session(ProxyServer _server, long _id, String _host, int _port)
    {
        super();
        server = _server;
        expiry = System.currentTimeMillis() + 3600000; // 1 hour
        id = _id;
        host = _host;
        port = _port;
    }

    public long getId()
    {
        return id;
    }

    public int getPort()
    {
        return port;
    }

    public String getHost()
    {
        return host;
    }

    public boolean isExpired()
    {
        // The comparison is strict, so the session still counts as valid in the very millisecond
        // of its expiry.
        return (expiry < System.currentTimeMillis());
    }

}
}
