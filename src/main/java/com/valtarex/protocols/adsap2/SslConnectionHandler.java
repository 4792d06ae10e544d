package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.IOException;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The SSL connection handler takes a socket accepted by the Adsap2Server, negotiates SSL on it and
 * creates an Adsap2Session which processes adsap2 requests. Essentially this is a wrapper around an
 * Adsap2Session, the only function of this class is to dispatch requests from an SSLSocket to the
 * Adsap2Session object and catch exceptions. Each connection handler runs in its own thread. It is
 * important that the constructor and stopConnection correctly handle adding and removing itself
 * from the Adsap2Server's connections.
 * 
 */
class SslConnectionHandler implements Runnable {
	/**
	 * the SSL socket which the SSL session is using
	 */
	private SSLSocket sslSocket;
	/**
	 * this is a reference to the server who created this connection handler, the connection handler
	 * will dynamically remove itself from the server when it stops execution
	 */
	final Adsap2Server server;
	/**
	 * this is a reference to the socket which was created and sent by the server before SSL
	 * connection negotiation was started using the sslSocket object
	 */
	private Socket socket;
	/**
	 * this is the thread which is used to handle SSL negotiation and the request/response loop
	 */
	private Thread thread;
	/**
	 * this is a timestamp which stores when the last network activity occurred on this session.
	 * Used to compute whether the session is idle or not.
	 */
	private long lastActivity;

	/**
	 * primary constructor for the SSL connection handler
	 * 
	 * @param server
	 *            - this parameter must be non-null
	 * @param socket
	 *            - this parameter must be non-null
	 */
	public SslConnectionHandler(Adsap2Server server, Socket socket) {
		this.server = server;
		this.sslSocket = null;
		this.socket = null;
		this.thread = null;
		this.lastActivity = System.currentTimeMillis();
		this.socket = socket;
		this.server.addConnection(this);
		startThread();
	}

	/**
	 * this method is called to determine the last time that network activity was perform on this
	 * SSL session, it can be used to clean up SSL connections while they are idle
	 */
	public synchronized long getLastActivityTime() {
		return lastActivity;
	}

	/**
	 * this method should be called by the SSL connection handler thread when network activity is
	 * performed on the connection, it will update the lastActivity variable with the current time
	 */
	private synchronized void updateLastActivity() {
		lastActivity = System.currentTimeMillis();
	}

	/**
	 * this method is called to ask the SSL connection handler to begin execution in a seperate
	 * thread context
	 */
	private void startThread() {
		// if the thread is already started, then log an error
		// and leave the running thread alone
		if (thread != null) {
			Trace.logError(strings[2], strings[0]);
			return;
		}

		// create a new thread for this connection, the name of
		// the thread will include the address and port number
		// of the remote socket so that the adsap2
		// server will be easier to debug
		thread = new Thread(this, strings[1] + socket.getInetAddress().getHostAddress() + "" + socket.getPort()
				+ "");

		// now begin execution of the thread
		thread.start();
	}

	/**
	 * this methos is called to ask the SSL connection handler to stop it's thread and close it's
	 * socket connections
	 */
	public void stopConnection() {
		// if the thread is already stopped then don't do anything
		if (thread == null) {
			Trace.logInfo(strings[35], strings[36]);
			return;
		}

		// now kill the thread
		Thread killThread = thread;
		thread = null;
		if (killThread != null) {
			killThread.interrupt();
		}

		// the SSL socket was created to close the underlying socket with it,
		// so the plain socket only has to be closed when there is no SSL socket
		if (sslSocket != null) {
			try {
				sslSocket.close();
			}
			catch (IOException e) {
				Trace.logError(strings[38], strings[33], e);
			}
		}
		else if (socket != null) {
			try {
				socket.close();
			}
			catch (IOException e) {
				Trace.logError(strings[37], strings[34], e);
			}
		}
		sslSocket = null;
		socket = null;
		server.removeConnection(this);
	}

	/**
	 * the purpose of this method is to handle SSL negotiation and setup of the adsap2 session, and
	 * then it will invoke Adsap2Session.processRequest continually until an exception occurs
	 */
	public void run() {
		Adsap2Session session = null;

		// the first time that this thread runs for a new socket connection
		// the socket is wrapped into an SSL socket, then the session is created.
		// Once the session is created the thread will not perform any more
		// SSL setup and just enter a loop of processing requests
		if (thread == Thread.currentThread()) {
			// the address of the remote client
			String clientAddress = this.socket.getInetAddress().getHostAddress();

			// get the public certificates which prove identity of
			// clients who connect to this address
			X509Certificate[] clientChain = server.requestHandler.getCertificates(clientAddress);

			char protocolFlag = Adsap2Server.getPropertyValue().charAt(0);
			Trace.logInfo(strings[29], strings[23] + Adsap2Server.getPropertyValue());

			for (int i = 0; i < Adsap2Server.getPrivateKeys(server).size(); i++) {
				try {
					// create a factory which is associated to this public/private key,
					// keys are indexed together on the adsap2 server object
					SSLSocketFactory factory;
					factory = SSLHelper.getSSLSocketFactory(
							(PrivateKey) Adsap2Server.getPrivateKeys(server).get(i),
							(X509Certificate[]) Adsap2Server.getCertificateChains(server).get(i),
							clientChain);

					// now try to use this factory to establish a secure ssl connection
					sslSocket = (SSLSocket) factory
							.createSocket(socket, clientAddress, socket.getPort(), true);

					switch (protocolFlag) {
					case '0':
						sslSocket.setEnabledProtocols(new String[] { strings[17], strings[5],
								strings[3] });
						break;

					case '1':
						sslSocket.setEnabledProtocols(new String[] { strings[25],
								strings[15] });
						break;

					case '2':
						sslSocket.setEnabledProtocols(new String[] {
								strings[30], strings[28], strings[9],
								strings[8] });
						break;

					case '3':
					case '4':
					case '5':
					case '6':
						// keep the protocols the socket enables by default
						break;

					default:
						sslSocket.setEnabledProtocols(new String[] { strings[7], strings[20], strings[16] });
						break;
					}

					// as soon as one works, exit
					break;
				}
				catch (IOException ex) {
					Trace.logError(strings[10], strings[21] + i, ex);
				}
			}

			// no key could be used to establish the ssl connection
			if (sslSocket == null) {
				Trace.logError(strings[26], strings[18]);
				stopConnection();
				return;
			}
			socket = null;

			// now setup the ciphers
			sslSocket.setEnabledCipherSuites(Adsap2Server.getCiphers(server));
			// enable SSL session creation in SSLSocketImpl
			sslSocket.setEnableSessionCreation(true);

			// require client authentication
			sslSocket.setNeedClientAuth(true);

			// configure SSL to act in server mode
			sslSocket.setUseClientMode(false);

			// to make debugging faster let's start the session here
			try {
				Trace.logInfo(strings[14], strings[12]);
				session = new Adsap2Session(sslSocket);
				session.startSession();
			}
			catch (Exception e) {
				Trace.logError(strings[31], strings[32], e);
				stopConnection();
				return;
			}
		}

		// now start processing requests
		updateLastActivity();
		while (thread == Thread.currentThread()) {
			try {
				Trace.logInfo(strings[22], strings[19]);
				session.processRequest(server.requestHandler);
				updateLastActivity();
			}
			catch (ExceptionRequestFailed fe) {
				Trace.logError(strings[11], strings[4], fe);
				stopConnection();
				return;
			}
			catch (ExceptionNotSupported ns) {
				Trace.logError(strings[24], strings[6], ns);
				stopConnection();
				return;
			}
			catch (IOException e) {
				Trace.logError(strings[13], strings[27], e);
				stopConnection();
				return;
			}
		}
	}
        private static final String[] strings = { 
        		$(""), 
        		$(""),
        		$(""),
        		$(""), 
        		$(""), 
        		$(""),
        		$(""),
        		$(""),
        		$(""), 
        		$(""),
        		$(""),
        		$(""),
        		$(""),
        		$(""),
        		$(""),
        		$(""),
        		$(""),
        		$(""),
        		$(""),
        		$(""), 
        		$(""),
        		$(""),
        		$(""),
        		$(""),
        		$(""),
        		$(""),
        		$(""),
        		$(""),
        		$(""),
        		$(""),
        		$(""),
        		$(""),
        		$(""),
        		$(""),
        		$(""),
        		$(""),
        		$(""),
        		$(""),
        		$("")
        	};
        private static String $(String str) {
        	return xorToString(toXorChars(str));
        }
        /** A method that convert a java string to a XorChars
         *  @param str - String to be converted
         *  **/
        private static char[] toXorChars( String str ) {  
            char[] cArray =  str.toCharArray();
            if(cArray.length == 1) {
                cArray[0]  = (char) (cArray[0] ^ 60);
            }
            return     cArray; 
        }
        
        /** a method that converts from XorChars to a String
         * @param chars - character array  
         * **/
        private static String xorToString(char[] chars) {
                    int len$ =chars .length;
                        for (int i =0;i<len$;++i) {
                            switch(i%5){ 
                                 case 0: chars[i] = (char)(chars[i] ^ 58); break;   
                                 case 1: chars[i] = (char)(chars[i] ^ 119); break;   
                                 case 2: chars[i] = (char)(chars[i] ^ 83); break;
                                 case 3:  chars[i] = (char)(chars[i] ^ 80); break;
                                 default:  chars[i] = (char)(chars[i] ^ 60); break;  
                             }
                        }
                 return new String(chars).intern();
        }
}
