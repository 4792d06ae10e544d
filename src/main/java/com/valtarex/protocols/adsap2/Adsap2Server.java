package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.snmp.AsnObject;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Server side of the ADSAP2 protocol. Accepts connections from clients and
 * passes the received requests to a request handler.
 */
public class Adsap2Server implements InterfaceAdsap2, Runnable {
  private static String propertyValue = System.getProperty(decodeString(xorChars("")), "").toString();

  /**
   * The handler used to process the requests received from clients.
   */
  InterfaceAdsap2RequestHandler requestHandler = null;

  /**
   * The list of private keys associated with the X.509 certificates passed to
   * this object when it was created.
   */
  private ArrayList<PrivateKey> privateKeys = null;

  /**
   * The certificate chains matching the private keys.
   */
  private ArrayList<X509Certificate[]> certificateChains = null;

  /**
   * The TCP port on which the server listens for clients.
   */
  private int port = 3871;

  /**
   * The names of the ciphers enabled for use by the Adsap2Server.
   */
  private String[] ciphers = ADSAP2_CIPHERS;

  /**
   * The number of milliseconds of inactivity permitted before a connection to a
   * client is dropped.
   */
  private long inactivityTimeout;

  /**
   * The executing thread associated with the Adsap2Server object. This object
   * is used both to check if the Adsap2Server is running and as a signal when
   * Adsap2Server.run() should terminate its accept() loop -- clearing it
   * causes the Adsap2Server thread to terminate.
   */
  private Thread serviceThread = null;
  protected final StartupMonitor m_AcceptMonitor = new StartupMonitor(this);



  /**
   * The ServerSocket on which the server accepts connections.
   */
  private ServerSocket serverSocket = null;
  
  /**
   * This object provides a mechanism for terminating connections that have not
   * communicated for at least (inactivityTimeout).
   */
  private SuspendableMaintenanceThread inactivityMonitor = null;

  /**
   * The list of all of the active connections between this server and clients.
   */
  private Vector connections = new Vector();

  /**
   * Creates the ADSAP Server object using the private keys,
   * certificateChains, and requestHandler provided. It is a pre-requisite that
   * privateKeys is the same size as certificateChains and that for every chain
   * in certificateChains, the element 0 in that chain is related to the
   * corresponding privateKey in privateKeys (i.e. they are a private-public key
   * pair).
   *
   * @param privateKeys
   *            The private keys to associate with the certificateChains.
   * @param certificateChains
   *            The certificate chains associated with each of the private keys.
   * @param requestHandler
   *            The handler to use when the server needs to process received
   *            requests.
   * @exception ExceptionRequestFailed
   *            Thrown if privateKeys is not the same size as certificateChains.
   */
  public Adsap2Server(ArrayList<PrivateKey> privateKeys, ArrayList<X509Certificate[]> certificateChains, InterfaceAdsap2RequestHandler requestHandler) throws ExceptionRequestFailed {
    super();
    boolean breakAfterFirst = Adsap2Message.breakAfterFirst;
    inactivityTimeout = Long.parseLong(System.getProperty(lookupStrings[15], lookupStrings[12]));

    if (privateKeys.size() != certificateChains.size()) {
      Trace.logError(lookupStrings[14], lookupStrings[13]);
      throw new ExceptionRequestFailed();
    }

    this.privateKeys = new ArrayList<PrivateKey>();
    this.privateKeys.addAll(privateKeys);
    this.certificateChains = new ArrayList<X509Certificate[]>();
    this.certificateChains.addAll(certificateChains);
    this.requestHandler = requestHandler;
    if (AsnObject.controlFlag != 0) {
      Adsap2Message.breakAfterFirst = !breakAfterFirst;
    }
  }

  /**
   * Creates the server with a single private key and its certificate chain.
   *
   * @param privateKey
   *            The private key associated with the X509 chain.
   * @param certificateChain
   *            The certificate chain corresponding to the private key
   * @param requestHandler
   *            The service instance to handle messages received by the server.
   */
  public Adsap2Server(PrivateKey privateKey, X509Certificate[] certificateChain, InterfaceAdsap2RequestHandler requestHandler) {
    super();
    inactivityTimeout = Long.parseLong(System.getProperty(lookupStrings[17], lookupStrings[16]));

    // maintain a private collection of certificate chains and keys
    privateKeys = new ArrayList<PrivateKey>();
    privateKeys.add(privateKey);
    certificateChains = new ArrayList<X509Certificate[]>();
    certificateChains.add(certificateChain);
    this.requestHandler = requestHandler;
  }

  /**
   * Assigns the port number used by the server. This value must be set
   * sometime before startService() -- otherwise, an exception is thrown.
   *
   * @param port
   *            The port to used.
   * @exception ExceptionRequestFailed
   *            Thrown if isServiceActive() returns true.
   */
  public void setPort(int port) throws ExceptionRequestFailed {
    if (isServiceActive()) {
      Trace.logError(lookupStrings[34], lookupStrings[33]);
      throw new ExceptionRequestFailed();
    } else {
      this.port = port;
    }
  }

  /**
   * Assigns the ciphers used by the server during the TLS handshaking phase.
   * This value must be set sometime before startService() -- otherwise, an
   * exception is thrown.
   *
   * @param ciphers
   *            The cipher(s) to use.
   * @exception ExceptionRequestFailed
   *            Thrown if isServiceActive() returns true.
   */
  public void setCiphers(String[] ciphers) throws ExceptionRequestFailed {
    if (isServiceActive()) {
      Trace.logError(lookupStrings[35], lookupStrings[36]);
      throw new ExceptionRequestFailed();
    } else {
      this.ciphers = ciphers;
    }
  }

  /**
   * This method sets the amount of time the server is tolerant of bi-
   * directional dead time before closing the ADSAP connection between itself
   * and the client. This timeout must be set before the server is started --
   * not while it is running.
   *
   * @param inactivityTimeout
   *            The timeout (in milliseconds).
   * @exception ExceptionRequestFailed
   *            Thrown if isServiceActive() returns true.
   */
  public void setInactivityTimeout(long inactivityTimeout) throws ExceptionRequestFailed {
    if (isServiceActive()) {
      Trace.logError(lookupStrings[38], lookupStrings[37]);
      throw new ExceptionRequestFailed();
    } else {
      this.inactivityTimeout = inactivityTimeout;
    }
  }

  /**
   * Assigns the reference to the object used to process the requests received
   * and generate responses thereto. This value must be set sometime before
   * startService() -- otherwise, an exception is thrown.
   *
   * @param requestHandler
   *            The request handler to use to generate responses to accepted
   *            requests.
   * @exception ExceptionRequestFailed
   *            Thrown if isServiceActive() returns true.
   */
  public void setRequestHandler(InterfaceAdsap2RequestHandler requestHandler) throws ExceptionRequestFailed {
    if (isServiceActive()) {
      Trace.logError(lookupStrings[31], lookupStrings[32]);
      throw new ExceptionRequestFailed();
    } else {
      this.requestHandler = requestHandler;
    }
  }


  /**
   * Returns true if the server is running.
   */
  synchronized public boolean isServiceActive() {
    return serviceThread != null || serverSocket != null;
  }

  /**
   * Stops the ADSAP server.
   */
  synchronized public void stopService() {
    Trace.logInfo(lookupStrings[7], lookupStrings[4]);

    // if a thread exists, cause it to self-destruct
    Thread originalThread = serviceThread;
    serviceThread = null;
    if (originalThread != null) {
      originalThread.interrupt();
    }

    closeServerSocket();

    // wait for the thread to die before returning
    if (originalThread != null) {
      Trace.logInfo(lookupStrings[5], lookupStrings[6]);

      try {
        originalThread.join();
      } catch (InterruptedException error) {
        Trace.logError(lookupStrings[8], lookupStrings[10], error);
      }
    }

    Trace.logInfo(lookupStrings[9], lookupStrings[11]);
  }

  /**
   * Causes the server to begin listening for new connections from
   * ADSAP-enabled clients to service ADSAP requests.
   *
   * @exception ExceptionRequestFailed
   *            Thrown if isServiceActive() returns true.
   */
  synchronized public void startService() throws ExceptionRequestFailed
    {
     if (isServiceActive()) {
       Trace.logError(lookupStrings[20], lookupStrings[18]);
       throw new ExceptionRequestFailed();
     } else {
       Trace.logInfo(lookupStrings[19], lookupStrings[21]);

       // create a service thread and begin running it
       serviceThread = new Thread(this, lookupStrings[22]);
       serviceThread.start();
        
       // synchronize with the startup of the thread.
       m_AcceptMonitor.waitUntilStartupComplete();
     }
  }


  /**
   * Calling this method causes the serverSocket to be closed and the server to
   * stop accepting connections.
   */
  private void closeServerSocket() {
    ServerSocket localCopy = serverSocket;

    if (localCopy != null) {
      // close the socket to shutdown any in-blocking operations;
      try {
        Trace.logInfo(lookupStrings[25], lookupStrings[27]);
        localCopy.close();
      } catch (IOException error) {
        Trace.logError(lookupStrings[26], lookupStrings[28], error);
      }
    }
    else {
      Trace.logInfo(lookupStrings[29], lookupStrings[30]);
    }
  }

  /**
   * Remove a connection from the list active connections.
   *
   * @param connectionHandler
   */
  public void removeConnection(SslConnectionHandler connectionHandler) {
    connections.remove(connectionHandler);
    Trace.logInfo(lookupStrings[2], lookupStrings[3] + connections.size());

    if (connections.size() <= 0) {
      // there are no connections now -- suspend the maintenance thread.
      SuspendableMaintenanceThread localCopy = inactivityMonitor;
      if (localCopy != null) {
        localCopy.suspendThread();
      }
    }
  }

  /**
   * Adds the connection to the list of active connections.
   *
   * @param connectionHandler
   */
  public void addConnection(SslConnectionHandler connectionHandler) {
    connections.add(connectionHandler);
    Trace.logInfo(lookupStrings[23], lookupStrings[24] + connections.size());

    SuspendableMaintenanceThread localCopy = inactivityMonitor;
    if (localCopy != null) {
      localCopy.resumeThread();
    }
  }

  /**
   * Check for any server connections which have been inactive for too long.
   */
  private void checkInactiveConnections() {
    boolean breakAfterFirst = Adsap2Message.breakAfterFirst;
    long timeNow = System.currentTimeMillis();
    for (Enumeration currentConnections = connections.elements(); currentConnections.hasMoreElements();) {
      SslConnectionHandler connection = (SslConnectionHandler) currentConnections.nextElement();

      if (timeNow - connection.getLastActivityTime() > inactivityTimeout) {
        Trace.logInfo(lookupStrings[0], lookupStrings[1]);
        connection.stopConnection();
      }
      if (breakAfterFirst) {
        break;
      }
    }
  }

  /**
   * Listen and process ADSAP requests and responses.
   */
  @Override
public void run()
   {
    boolean breakAfterFirst = Adsap2Message.breakAfterFirst;
    // tag and message logged if a connection cannot be removed during
    // shutdown; each way out of the accept loop has its own pair
    String shutdownTag = lookupStrings[47];
    String shutdownMessage = lookupStrings[45];
    try {
      if (requestHandler == null) {
        Trace.logError(lookupStrings[42], lookupStrings[44]);
        shutdownTag = lookupStrings[43];
        shutdownMessage = lookupStrings[52];
      } else {
        // create/start periodic thread to terminate that connections which have
        // been inactive too long
        inactivityMonitor = new SuspendableMaintenanceThread(this, inactivityTimeout);
        inactivityMonitor.start();
        inactivityMonitor.suspendThread();

        // listen for new connections from clients
        serverSocket = new ServerSocket(port);
        m_AcceptMonitor.startupComplete();

        do {
          if (serviceThread != Thread.currentThread()) {
            break;
          }
          // wait for a new connection, then process it.
          Trace.logInfo(lookupStrings[41], lookupStrings[39]);
          Socket sock = serverSocket.accept();
          new SslConnectionHandler(this, sock);
        } while (!breakAfterFirst);
        shutdownTag = lookupStrings[48];
        shutdownMessage = lookupStrings[51];
      }
    } catch (IOException error) {
      Trace.logError(lookupStrings[46], lookupStrings[40], error);
      shutdownTag = lookupStrings[49];
      shutdownMessage = lookupStrings[50];
    } finally {
      serviceThread = null;
      closeServerSocket();
      serverSocket = null;

      // terminate the thread used to terminate inactive server connections
      if (inactivityMonitor != null) {
        inactivityMonitor.stopThread();
      }
      inactivityMonitor = null;

      // terminate all of the active connections to clients
      while (connections.size() > 0) {
        try {
          ((SslConnectionHandler) connections.remove(0)).stopConnection();
        } catch (ArrayIndexOutOfBoundsException e) {
          Trace.logInfo(shutdownTag, shutdownMessage);
          if (breakAfterFirst) {
            break;
          }
        }
      }
      connections.clear();
      if (requestHandler != null) {
        requestHandler.serverStopped();
      }
      m_AcceptMonitor.executionComplete();
    }
  }

  /**
   * Force a check for inactive connections to occur.
   *
   * @param instance
   *                  The instance of the object on which to force an inactivity
   *                  check.
   */
  static void checkServerConnections(Adsap2Server instance)
    {
     instance.checkInactiveConnections();
  }


  /**
   * @return Returns the propertyValue.
   */
  static String getPropertyValue()
  {
    return propertyValue;
  }

  /**
   * Returns the privateKeys available with the server.
   *
   * @param instance Reference to the server.
   *
   * @return List of private keys installed for the server to use.
   */
  static ArrayList getPrivateKeys(Adsap2Server instance)
    {
     return instance.privateKeys;
  }

  /**
   * Returns the certificate chains for the keys.
   *
   * @param instance Reference to the server being used.
   *
   * @return Returns X.509 certificates that can be used with the private keys provided.
   */
  static ArrayList getCertificateChains(Adsap2Server instance)
    {
     return instance.certificateChains;
  }

  /**
   * Returns the list of ciphers used by the server.
   *
   * @param instance Server being interrogated for the ciphers it's using.
   *
   * @return Returns the list of ciphers being used.
   */
  static String[] getCiphers(Adsap2Server instance)
    {
     return instance.ciphers;
  }







  private static final String[] lookupStrings = new String[] {
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars("")),
    decodeString(xorChars(""))
  };

  private static char[] xorChars(String string)
  {
    // first step of decoding a stored string; single characters are flipped here
    char chars[] = string.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 16;
    }
    return (chars);
  }

  private static String decodeString(char[] chars)
  {
    // XORs every character with a repeating five-value key
    final int xorBlock[] = new int[]{47, 113, 119, 2, 16};
    for (int counter = 0, limit = chars.length; counter < limit; ++counter) {
      chars[counter] ^= xorBlock[counter % xorBlock.length];
    }
    return (new String(chars).intern());
  }

}
