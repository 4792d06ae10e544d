/*
 * Runs one ASMP connection to an appliance and matches replies to requests. startSession connects
 * with retries, starts a transmitter and receiver on the socket, then starts this thread, whose
 * loop hands each received message to the request with the same sequence number in the pending
 * map. Requests carry field lists (id byte, two-byte length, value, ending with FIELD_TERM) sent
 * through sendRequest. An SSL session sends a session setup request on the plain connection, stops
 * the plain receiver and runs new transmitter and receiver over an SSL socket on the same
 * connection. sessionStatus moves from idle through starting to active and closed.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.protocols.snmp.AsnConstructed;
import com.valtarex.protocols.snmp.AsnObject;
import com.valtarex.protocols.snmp.AsnObjectIdentifier;
import com.valtarex.protocols.snmp.AsnSequence;
import com.valtarex.protocols.snmp.ExceptionInvalidIndex;
import com.valtarex.protocols.snmp.ExceptionSnmpInvalidMessage;
import com.valtarex.protocols.snmp.GetResponse;
import com.valtarex.protocols.snmp.SnmpRequest;
import com.valtarex.protocols.snmp.VarBind;
import com.valtarex.protocols.snmp.VarBindList;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An ASMP session with one appliance. The session connects to
 * {@link Asmp#ASMP_PORT}, writes requests through a {@link ThreadAsmpTx},
 * reads replies through a {@link ThreadAsmpRx} and, as a thread of its own,
 * hands each reply to the request with the same sequence number. A
 * {@link ThreadAsmpKeepAlive} checks the connection while the session is
 * active.
 * <p>
 * An SSL session asks for SSL with a session setup request on the plain
 * connection and then turns the same socket into an SSL socket.
 */
public class ThreadAsmpSession extends ThreadContinuous {

    /** Messages for lost connections, the receiver's bundle once one runs. */
    static ResourceBundle bundle;

    /**
     * Values of sessionStatus; the pool's factory accepts a session only while it is
     * STATUS_ACTIVE.
     */
    static final int STATUS_IDLE     = 0;
    static final int STATUS_STARTING = 1;
    static final int STATUS_ACTIVE   = 2;
    static final int STATUS_CLOSED   = 3;

    private static final String TAG = "ThreadAsmpSession";

    /**
     * Read time-out of the plain connection of an SSL session, so that the
     * plain receiver can be ended before the SSL handshake.
     */
    private static final int SSL_SETUP_READ_TIMEOUT = 100;

    private final InetAddress targetAddress;
    private final boolean     sslConnection;
    private final int         timeout;
    private final int         retryCount;
    private final int         retryDelay;

    private PrivateKey        privateKey;
    private X509Certificate   clientCertificate;
    private X509Certificate   trustedCertificate;

    /**
     * Set by the pool's factory and read by request threads, hence volatile.
     */
    private volatile String   username = null;
    /**
     * Read by callers, the keep-alive and the pool's factory while other threads change it, so it
     * is volatile.
     */
    private volatile int      sessionStatus = STATUS_IDLE;
    private volatile boolean  backwardCompatible = false;
    /**
     * Stays false until startSession succeeds; until then connection-lost reports are only logged,
     * since the plain receiver's reads time out on purpose during SSL setup.
     */
    private volatile boolean  sessionSetupComplete = false;

    private Socket                       socket    = null;
    /**
     * tx and rx are replaced during SSL setup, so they are volatile and readers copy them into a
     * local first.
     */
    private volatile ThreadAsmpTx        tx        = null;
    private volatile ThreadAsmpRx        rx        = null;
    private ThreadAsmpKeepAlive          keepAlive = null;

    /**
     * Requests awaiting a reply, keyed by sequence number; its monitor also guards sequence.
     */
    private final HashMap<Integer, AsmpRequest> pending = new HashMap<Integer, AsmpRequest>();
    private int sequence = 0;

    /**
     * Creates a session; {@link #startSession()} connects it.
     *
     * @param targetAddress the appliance
     * @param sslConnection true for an SSL session (see {@link #setCertificates})
     * @param timeoutMs connect and reply time-out in ms
     * @param retryCount number of further connect attempts
     * @param retryDelayMs pause between connect attempts in ms
     */
    public ThreadAsmpSession(InetAddress targetAddress, boolean sslConnection,
            int timeoutMs, int retryCount, int retryDelayMs) {
        super(ThreadAsmpRx.MSGLOOP_SLEEP_TIME);
        this.targetAddress = targetAddress;
        this.sslConnection = sslConnection;
        this.timeout = timeoutMs;
        this.retryCount = retryCount;
        this.retryDelay = retryDelayMs;
        setName(TAG + " " + targetAddress.getHostAddress());
    }

    /**
     * Sets the keys an SSL session authenticates with.
     */
    void setCertificates(PrivateKey privateKey, X509Certificate clientCertificate,
            X509Certificate trustedCertificate) {
        this.privateKey = privateKey;
        this.clientCertificate = clientCertificate;
        this.trustedCertificate = trustedCertificate;
    }

    /**
     * Connects to the appliance, starts the transmitter, receiver and this
     * thread, sets up SSL for an SSL session and starts the keep-alive.
     *
     * @return true when the session is active
     * @throws IOException if no connection could be made
     */
    public boolean startSession() throws IOException {
        // STARTING marks a session that is not yet usable; logout and the pool's validation both
        // treat it as not active.
        sessionStatus = STATUS_STARTING;
        socket = connect();
        try {
            if (sslConnection) {
                // An SSL session begins as a plain connection; the short read time-out lets the
                // plain receiver notice its stop request before the handshake needs the socket.
                backwardCompatible = true;
                socket.setSoTimeout(SSL_SETUP_READ_TIMEOUT);
            }
            startTransfer(socket);
        } catch (IOException e) {
            // At this point only the socket is open and this thread has not started, so closing
            // the socket is enough.
            closeSocket();
            throw e;
        }
        // This loop must run before any request is sent, because only it hands replies to waiting
        // requests, and the SSL setup exchange below waits for one.
        start();

        try {
            if (sslConnection) {
                setupSsl();
            }
        } catch (ExceptionRequestFailed e) {
            Trace.logError(TAG, "session setup failed: " + e.getMessage());
            // The threads keep running on failure; the caller is left to stop them, as the pool's
            // factory does through closeSession.
            sessionStatus = STATUS_CLOSED;
            return false;
        }

        // Set before the keep-alive starts, so any connection loss from now on closes the session.
        sessionSetupComplete = true;
        sessionStatus = STATUS_ACTIVE;
        keepAlive = new ThreadAsmpKeepAlive(this);
        keepAlive.start();
        return true;
    }

    /**
     * Logs in with a user name and password.
     *
     * @return the status of the reply, {@link AsmpErrorStatus#NOERROR} when
     *         logged in
     * @throws ExceptionRequestFailed if the request could not be sent
     */
    int login(String user, String password) throws ExceptionRequestFailed {
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            DataOutputStream dao = new DataOutputStream(bao);
            // getBytes uses the platform default charset, and each value's length is framed in the
            // two bytes writeField writes.
            writeField(dao, Asmp.LOGIN_REQUEST_FIELD_USERNAME, user.getBytes());
            writeField(dao, Asmp.LOGIN_REQUEST_FIELD_PASSWORD, password.getBytes());
            dao.write(Asmp.FIELD_TERM);

            return exchange(bao.toByteArray(), Asmp.LOGIN_REQUEST, Asmp.LOGIN_REPLY,
                    Asmp.LOGIN_REPLY_FIELD_STATUS);
        } catch (IOException e) {
            throw new ExceptionRequestFailed(e.getMessage());
        }
    }

    /**
     * Logs out and ends the session's use; the thread is stopped by the
     * caller.
     *
     * @throws ExceptionRequestFailed if the session is not active or the
     *             appliance refused the logout
     */
    public void logout() throws ExceptionRequestFailed {
        // Only an active session can log out; other states raise, which closeSession only logs
        // before stopping the thread.
        if (sessionStatus != STATUS_ACTIVE) {
            throw new ExceptionRequestFailed("session not active");
        }
        try {
            byte[] body = new byte[] { (byte) Asmp.FIELD_TERM };
            int status = exchange(body, Asmp.LOGOUT_REQUEST, Asmp.LOGOUT_REPLY,
                    Asmp.LOGOUT_REPLY_FIELD_STATUS);
            if (status != AsmpErrorStatus.NOERROR) {
                throw new ExceptionRequestFailed(AsmpErrorStatus.getErrorStatusMessage(status));
            }
        } finally {
            // The session counts as closed even when the exchange failed or was refused, so the
            // pool's validation never accepts it again.
            sessionStatus = STATUS_CLOSED;
        }
    }

    /**
     * Sends an SNMP get (160), get-next (161) or set (163) request through the
     * session and puts the reply into the request.
     *
     * @return the error status of the reply, or
     *         {@link AsmpErrorStatus#REQUEST_TIMEOUT} /
     *         {@link AsmpErrorStatus#BAD_REPLY}
     * @throws ExceptionRequestFailed if the request could not be built or sent
     */
    public int snmpRequest(SnmpRequest request) throws ExceptionRequestFailed {
        int command;
        int replyCommand;
        switch (request.getRequestType()) {
            // 160, 161 and 163 are the BER tags of the SNMP GetRequest, GetNextRequest and
            // SetRequest PDUs.
            case 160:
                command = Asmp.SNMP_GET_REQUEST;
                replyCommand = Asmp.SNMP_GET_REPLY;
                break;
            case 161:
                command = Asmp.SNMP_GETNEXT_REQUEST;
                replyCommand = Asmp.SNMP_GETNEXT_REPLY;
                break;
            case 163:
                command = Asmp.SNMP_SET_REQUEST;
                replyCommand = Asmp.SNMP_SET_REPLY;
                break;
            default:
                throw new ExceptionRequestFailed("request type " + request.getRequestType());
        }

        byte[] body;
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            DataOutputStream dao = new DataOutputStream(bao);

            VarBindList varBindList = request.getVarBindList();
            for (int i = 0; i < varBindList.size(); i++) {
                VarBind varBind = varBindList.varbindAt(i);
                // Each variable binding is sent as its own field holding a BER SEQUENCE of name
                // and value, so no SNMP message wrapper is built.
                AsnConstructed binding = new AsnConstructed();
                binding.add(varBind.getOidName());
                binding.add(varBind.getAsnObject());

                ByteArrayOutputStream ber = new ByteArrayOutputStream();
                DataOutputStream berOut = new DataOutputStream(ber);
                binding.encodeTag(berOut);
                AsnConstructed.encodeLength(berOut, binding.getSizeOfValueField());
                binding.encodeValue(berOut);
                writeField(dao, Asmp.SNMP_REQUEST_FIELD_VARBIND, ber.toByteArray());
            }
            // Read once into a local because another thread may clear the volatile user name
            // between the test and the write.
            String user = username;
            if (user != null) {
                writeField(dao, Asmp.SNMP_REQUEST_FIELD_USERNAME, user.getBytes());
            }
            dao.write(Asmp.FIELD_TERM);
            body = bao.toByteArray();
        } catch (IOException e) {
            throw new ExceptionRequestFailed(e.getMessage());
        } catch (ExceptionSnmpInvalidMessage e) {
            throw new ExceptionRequestFailed(e.getMessage());
        } catch (ExceptionInvalidIndex e) {
            throw new ExceptionRequestFailed(e.getMessage());
        } catch (ExceptionNoValue e) {
            throw new ExceptionRequestFailed(e.getMessage());
        }

        // After a successful send the request object holds the reply's command and data, which the
        // checks below read.
        AsmpRequest asmpRequest = new AsmpRequest(body, command, nextSequence(this));
        int ret = sendRequest(this, asmpRequest, timeout);
        if (ret != 0) {
            return ret;
        }
        if (asmpRequest.getCommandID() != replyCommand) {
            return AsmpErrorStatus.BAD_REPLY;
        }

        try {
            // errorStatus stays BAD_REPLY when the reply has no error-status field, so such a
            // reply is reported as BAD_REPLY even though its bindings are still stored.
            int errorStatus = AsmpErrorStatus.BAD_REPLY;
            int errorIndex = 0;
            VarBindList results = new VarBindList();
            List<Object[]> fields = readFields(asmpRequest.getData());
            for (Object[] field : fields) {
                int id = ((Integer) field[0]).intValue();
                byte[] value = (byte[]) field[1];
                if (id == Asmp.SNMP_REPLY_FIELD_ERROR_STATUS) {
                    // Field values are big-endian, e.g. the bytes 00 02 give status 2.
                    errorStatus = intValue(value);
                } else if (id == Asmp.SNMP_REPLY_FIELD_ERROR_INDEX) {
                    errorIndex = intValue(value);
                } else if (id == Asmp.SNMP_REPLY_FIELD_VARBIND) {
                    results.addVarBind(decodeVarBind(value));
                }
            }
            request.setResponse(new GetResponse(results, request.getRequestId(),
                    errorStatus, errorIndex));
            return errorStatus;
        } catch (IOException e) {
            Trace.logError(TAG, "bad SNMP reply: " + e.getMessage());
        } catch (ExceptionSnmpInvalidMessage e) {
            Trace.logError(TAG, "bad SNMP reply: " + e.getMessage());
        }
        return AsmpErrorStatus.BAD_REPLY;
    }

    /**
     * Called when the connection is found broken; ends the session's active
     * state, so that the pool's factory drops it and tells its observers. Read
     * time-outs while an SSL session is set up are expected and only logged.
     */
    void notifyObserverConnectionLost(String message) {
        // Before setup completes, for example while the plain receiver times out every 100 ms
        // during SSL setup, messages are logged at fine level and the status is kept.
        if (sessionSetupComplete) {
            Trace.logError(TAG, targetAddress.getHostAddress() + ": " + message);
            sessionStatus = STATUS_CLOSED;
        } else {
            Trace.logFine(TAG, targetAddress.getHostAddress() + ": " + message);
        }
    }

    /**
     * Reads an integer setting from the system properties.
     */
    int getIntProperty(String name, String defaultValue) {
        // A property or default that is not a decimal integer raises NumberFormatException.
        return Integer.parseInt(System.getProperty(name, defaultValue));
    }

    /**
     * @return the next sequence number of the session, 1 to
     *         {@link Asmp#MAX_SEQUENCE}
     */
    static int nextSequence(ThreadAsmpSession session) {
        synchronized (session.pending) {
            // Cycles 1, 2, ..., MAX_SEQUENCE, 1, so 0 is never used: at MAX_SEQUENCE the modulo
            // gives 0 and the result is 1. The lock keeps two senders from getting the same
            // number.
            session.sequence = (session.sequence % Asmp.MAX_SEQUENCE) + 1;
            return session.sequence;
        }
    }

    /**
     * Sends a request and waits for the reply with the same sequence number;
     * the reply's command and data are then in the request.
     *
     * @return 0 on success, {@link AsmpErrorStatus#REQUEST_TIMEOUT} if no
     *         reply came in time
     * @throws ExceptionRequestFailed if the session cannot send
     */
    static int sendRequest(ThreadAsmpSession session, AsmpRequest request, int timeoutMs)
            throws ExceptionRequestFailed {
        ThreadAsmpTx transmitter = session.tx;
        // tx is read once because SSL setup may replace it; a closed session refuses to send.
        if (transmitter == null || session.sessionStatus == STATUS_CLOSED) {
            throw new ExceptionRequestFailed("session closed");
        }

        Integer key = Integer.valueOf(request.getSequence());
        // The request is registered before it is queued, so a fast reply already finds it when
        // performTask looks it up.
        synchronized (session.pending) {
            session.pending.put(key, request);
        }
        try {
            transmitter.enqueue(request);
            // The deadline is fixed once, so an early wake-up waits only for the time left; e.g. a
            // 30000 ms time-out woken after 10000 ms waits 20000 ms more.
            long end = System.currentTimeMillis() + timeoutMs;
            // Waiting on the request's monitor pairs with the notifyAll in performTask, which sets
            // the response under the same lock, so a reply that lands before wait is seen by the
            // state check.
            synchronized (request) {
                while (request.getState() != AsmpRequest.STATE_DONE) {
                    long wait = end - System.currentTimeMillis();
                    if (wait <= 0) {
                        break;
                    }
                    request.wait(wait);
                }
            }
        } catch (IOException e) {
            throw new ExceptionRequestFailed("transmitter stopped");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ExceptionRequestFailed("interrupted");
        } finally {
            // Removed in every outcome, so a late reply to a timed-out request is logged as having
            // no request and dropped.
            synchronized (session.pending) {
                session.pending.remove(key);
            }
        }

        // Success is judged by the state again, because the loop also ends when the deadline
        // passes.
        return (request.getState() == AsmpRequest.STATE_DONE) ? 0 : AsmpErrorStatus.REQUEST_TIMEOUT;
    }

    /**
     * Takes the next message from the receiver and hands it to the waiting
     * request; a broadcast that the connection is terminated ends the session.
     */
    protected void performTask() {
        // Copied because SSL setup sets rx to null; while it is null, each round does nothing.
        ThreadAsmpRx receiver = rx;
        if (receiver == null) {
            return;
        }

        AsmpRequest reply;
        try {
            // ExceptionNoValue means no message this round; the loop runs again after its sleep.
            reply = receiver.nextRequest();
        } catch (ExceptionNoValue e) {
            return;
        }

        // Broadcasts match no request and are handled here on this thread.
        if (reply.getCommandID() == Asmp.BROADCAST) {
            handleBroadcast(reply);
            return;
        }

        AsmpRequest request;
        synchronized (pending) {
            request = pending.get(Integer.valueOf(reply.getSequence()));
        }
        if (request == null) {
            Trace.logFine(TAG, "reply without request, sequence " + reply.getSequence());
            return;
        }
        // Setting the response and notifying under the request's lock wakes the waiter in
        // sendRequest.
        synchronized (request) {
            request.setResponse(reply);
            request.notifyAll();
        }
    }

    /**
     * Stops the keep-alive, transmitter and receiver and closes the socket.
     */
    protected void cleanup() {
        // The status is set first, so senders and the pool's validation see the session closed
        // before the threads stop.
        sessionStatus = STATUS_CLOSED;
        if (keepAlive != null) {
            keepAlive.stopThread();
        }
        if (tx != null) {
            tx.stopThread();
        }
        if (rx != null) {
            rx.stopThread();
        }
        closeSocket();
    }

    public int getSessionStatus() {
        return sessionStatus;
    }

    public InetAddress getTargetAddress() {
        return targetAddress;
    }

    /**
     * Sets the user name sent with SNMP requests, null for none.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isSslConnection() {
        return sslConnection;
    }

    /**
     * @return true when the SSL session starts on a plain connection with a
     *         session setup request
     */
    public boolean isBackwardCompatible() {
        return backwardCompatible;
    }

    public boolean isSessionSetupComplete() {
        return sessionSetupComplete;
    }

    private Socket connect() throws IOException {
        IOException failure = null;
        // retryCount counts extra attempts: with 2 there are up to three connects, each after the
        // first preceded by the retry delay.
        for (int attempt = 0; attempt <= retryCount; attempt++) {
            if (attempt > 0) {
                try {
                    Thread.sleep(retryDelay);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                }
            }
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(targetAddress, Asmp.ASMP_PORT), timeout);
                return s;
            } catch (IOException e) {
                Trace.logInfo(TAG, "connect to " + targetAddress.getHostAddress()
                        + " failed: " + e.getMessage());
                // A socket whose connect failed is closed, and the next attempt uses a new one.
                s.close();
                failure = e;
            }
        }
        throw failure;
    }

    private void startTransfer(Socket s) throws IOException {
        // Called once for the plain socket and again for the SSL socket; each call replaces tx and
        // rx.
        tx = new ThreadAsmpTx(targetAddress.getHostAddress(), s.getOutputStream());
        rx = new ThreadAsmpRx(this, new DataInputStream(s.getInputStream()));
        // Shares the receiver's message bundle through the static field.
        bundle = ThreadAsmpRx.bundle;
        rx.start();
        tx.start();
    }

    /**
     * Asks for SSL on the plain connection, ends the plain transmitter and
     * receiver, and runs the SSL handshake on the same socket.
     */
    private void setupSsl() throws ExceptionRequestFailed {
        // All three are needed for the client-authenticated handshake; without them setup fails
        // before anything is sent.
        if (privateKey == null || clientCertificate == null || trustedCertificate == null) {
            throw new ExceptionRequestFailed("no certificates");
        }
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            DataOutputStream dao = new DataOutputStream(bao);
            writeIntField(dao, Asmp.SESSION_SETUP_REQUEST_FIELD_CONN_TYPE,
                    Asmp.SESSION_SETUP_SSL_CONNECTION);
            dao.write(Asmp.FIELD_TERM);

            int status = exchange(bao.toByteArray(), Asmp.SESSION_SETUP_REQUEST,
                    Asmp.SESSION_SETUP_REPLY, Asmp.SESSION_SETUP_REPLY_FIELD_STATUS);
            if (status != AsmpErrorStatus.NOERROR) {
                throw new ExceptionRequestFailed(AsmpErrorStatus.getErrorStatusMessage(status));
            }

            // the plain receiver must not read the handshake: its reads
            // time out until the setup is complete, so it stops soon
            ThreadAsmpTx plainTx = tx;
            ThreadAsmpRx plainRx = rx;
            // rx is cleared first so that performTask stops taking messages from the plain
            // receiver.
            rx = null;
            plainTx.stopThread();
            plainRx.stopThread();
            // Waits at most the reply time-out; the 100 ms read time-out lets the receiver leave a
            // blocking read long before that.
            plainRx.join(timeout);
            if (plainRx.isAlive()) {
                throw new ExceptionRequestFailed("receiver did not stop");
            }

            SSLSocketFactory factory = SSLHelper.getSSLSocketFactory(privateKey,
                    new X509Certificate[] { clientCertificate },
                    new X509Certificate[] { trustedCertificate });
            SSLSocket sslSocket = SSLHelper.createSSLSocket(socket,
                    targetAddress.getHostAddress(), Asmp.ASMP_PORT, timeout, null, factory);
            // The read time-out of the plain connection is removed so the SSL receiver may block
            // on reads without time-outs.
            socket.setSoTimeout(0);
            socket = sslSocket;
            startTransfer(sslSocket);
        } catch (IOException e) {
            throw new ExceptionRequestFailed(e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ExceptionRequestFailed("interrupted");
        }
    }

    /**
     * Sends a field list and returns the status field of the expected reply.
     */
    private int exchange(byte[] body, int command, int replyCommand, int statusField)
            throws ExceptionRequestFailed {
        AsmpRequest request = new AsmpRequest(body, command, nextSequence(this));
        int ret = sendRequest(this, request, timeout);
        if (ret != 0) {
            return ret;
        }
        if (request.getCommandID() != replyCommand) {
            return AsmpErrorStatus.BAD_REPLY;
        }
        try {
            // The first field with the status id wins; a reply without one gives BAD_REPLY.
            for (Object[] field : readFields(request.getData())) {
                if (((Integer) field[0]).intValue() == statusField) {
                    return intValue((byte[]) field[1]);
                }
            }
        } catch (IOException e) {
            Trace.logError(TAG, "bad reply: " + e.getMessage());
        }
        return AsmpErrorStatus.BAD_REPLY;
    }

    private void handleBroadcast(AsmpRequest broadcast) {
        try {
            // Unknown field ids are ignored; a broadcast without a type field keeps type 0.
            int type = 0;
            String message = "";
            for (Object[] field : readFields(broadcast.getData())) {
                int id = ((Integer) field[0]).intValue();
                if (id == Asmp.BROADCAST_FIELD_TYPE) {
                    type = intValue((byte[]) field[1]);
                } else if (id == Asmp.BROADCAST_FIELD_MESSAGE) {
                    message = new String((byte[]) field[1]);
                }
            }
            if (type == Asmp.BROADCAST_TYPE_CONN_TERMINATED) {
                notifyObserverConnectionLost(message);
            }
        } catch (IOException e) {
            Trace.logError(TAG, "bad broadcast: " + e.getMessage());
        }
    }

    /**
     * Close errors are ignored because the session is ending either way.
     */
    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private static VarBind decodeVarBind(byte[] ber) throws IOException, ExceptionSnmpInvalidMessage {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(ber));
        // 48 is the BER tag of a SEQUENCE, which every binding field must hold.
        if (AsnObject.decodeTag(in) != 48) {
            throw new ExceptionSnmpInvalidMessage();
        }
        int length = AsnObject.decodeLength(in);
        AsnSequence binding = new AsnSequence();
        binding.decodeValue(in, length);
        // 6 is the BER tag of an object identifier, asked for the binding's name at position 0.
        AsnObjectIdentifier oid = (AsnObjectIdentifier) binding.asnobjectAt(0, 6);
        return new VarBind(oid, binding.asnobjectAt(1, 0));
    }

    /**
     * Writes one field: id byte, 2-byte length, value.
     */
    private static void writeField(DataOutputStream out, int id, byte[] value) throws IOException {
        out.write(id);
        // The length goes out big-endian in two bytes, e.g. a 5-byte value gives 00 05.
        out.writeShort(value.length);
        out.write(value);
    }

    private static void writeIntField(DataOutputStream out, int id, int value) throws IOException {
        out.write(id);
        // Integer fields have a fixed length of 2 and carry the value's low 16 bits big-endian.
        out.writeShort(2);
        out.writeShort(value);
    }

    /**
     * Reads a field list up to its 0xFF terminator.
     *
     * @return the fields as { Integer id, byte[] value }
     */
    private static List<Object[]> readFields(byte[] data) throws IOException {
        List<Object[]> fields = new ArrayList<Object[]>();
        if (data == null) {
            throw new IOException("no data");
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        while (true) {
            // A body without the terminator ends in EOFException, an IOException, which callers
            // report as a bad reply.
            int id = in.readUnsignedByte();
            if (id == Asmp.FIELD_TERM) {
                break;
            }
            // The length is an unsigned two-byte count from 0 to 65535.
            byte[] value = new byte[in.readUnsignedShort()];
            in.readFully(value);
            fields.add(new Object[] { Integer.valueOf(id), value });
        }
        return fields;
    }

    /** Big-endian unsigned value of a field. */
    private static int intValue(byte[] value) {
        int result = 0;
        for (int i = 0; i < value.length; i++) {
            // Example: bytes 01 02 give 0x0102 = 258; with more than four bytes only the last four
            // remain.
            result = (result << 8) | (value[i] & 0xff);
        }
        return result;
    }
}
