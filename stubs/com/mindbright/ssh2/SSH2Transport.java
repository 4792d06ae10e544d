// Small stand-in for MindTerm (com.mindbright), written from its callers
// (com.valtarex.protocols.socket.SSHHelper and HelperSSH2TransportEventAdapter).
// Hands the key exchange on to com.github.mwiede:jsch: a jsch session runs over
// the given socket, and its host key check hands the server's host key to the
// event handler, then ends the session before user authentication.
package com.mindbright.ssh2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;
import com.jcraft.jsch.UserInfo;
import com.mindbright.util.SecureRandomAndPad;

/** The client side of an SSH2 transport over a connected socket. */
public class SSH2Transport {
    private final Socket socket;
    private SSH2TransportEventAdapter eventHandler = new SSH2TransportEventAdapter();
    private Session session;
    private boolean kexComplete = false;
    private boolean hostAccepted = false;

    /** The preferences and random source are MindTerm's own; jsch uses its own. */
    public SSH2Transport(Socket socket, SSH2Preferences prefs, SecureRandomAndPad random) {
        this.socket = socket;
    }

    public void setEventHandler(SSH2TransportEventAdapter eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * Runs the key exchange on the socket; the event handler is asked to
     * authenticate the server's host key.
     *
     * @throws IOException if the key exchange fails before the host key is known
     */
    public void boot() throws IOException {
        // Blocks until jsch reaches the host key check or fails, whereas MindTerm's boot only
        // starts the transport and returns.
        try {
            session = new JSch().getSession(null, socket.getInetAddress().getHostAddress(), socket.getPort());
            session.setSocketFactory(new GivenSocket());
            session.setHostKeyRepository(new HostKeyCheck());
            // the event handlers accept RSA host keys
            session.setConfig("server_host_key", "rsa-sha2-512,rsa-sha2-256,ssh-rsa");
            session.connect(socket.getSoTimeout());
        }
        catch (JSchException | KexDone e) {
            if (!kexComplete) {
                throw new IOException("SSH key exchange failed: " + e.getMessage(), e);
            }
        }
    }

    /** @return true once the key exchange is done and the host key accepted */
    public boolean waitForKEXComplete() {
        // Returns at once, since boot() already ran the exchange to its end; MindTerm's own call
        // waits until the key exchange is over.
        return kexComplete && hostAccepted;
    }

    /** Ends the transport and closes the socket. */
    public void normalDisconnect(String description) {
        // The description is not sent to the server here, while MindTerm sends it in a disconnect
        // message.
        if (session != null) {
            session.disconnect();
        }
        try {
            socket.close();
        }
        catch (IOException ignore) {
        }
    }

    /** Thrown from the host key check to end the jsch session there. */
    private static final class KexDone extends RuntimeException {
        KexDone() {
            super("key exchange done");
        }
    }

    private final class GivenSocket implements SocketFactory {
        public Socket createSocket(String host, int port) {
            return socket;
        }

        public InputStream getInputStream(Socket s) throws IOException {
            return s.getInputStream();
        }

        public OutputStream getOutputStream(Socket s) throws IOException {
            return s.getOutputStream();
        }
    }

    /** jsch calls check() once the server has signed the exchange with its host key. */
    private final class HostKeyCheck implements HostKeyRepository {
        public int check(String host, byte[] key) {
            hostAccepted = eventHandler.kexAuthenticateHost(SSH2Transport.this, new SSH2Signature(key));
            kexComplete = true;
            throw new KexDone();
        }

        public void add(HostKey hostkey, UserInfo ui) {
        }

        public void remove(String host, String type) {
        }

        public void remove(String host, String type, byte[] key) {
        }

        public String getKnownHostsRepositoryID() {
            return null;
        }

        public HostKey[] getHostKey() {
            return null;
        }

        public HostKey[] getHostKey(String host, String type) {
            return null;
        }
    }
}
