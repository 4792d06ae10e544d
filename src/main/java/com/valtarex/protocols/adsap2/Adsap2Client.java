/*
 * Opens one TLS connection to the ADSAP2 server and sends requests over it as an Adsap2Session.
 * Connection settings are held in fields: address, port, ciphers, the client key and certificates,
 * the trusted certificates and the timeout. The setters refuse changes while a session is active,
 * so callers configure first, then call establishSession, then the request methods, and use
 * stopSession to close the socket and allow reconfiguration. Each request method builds a request
 * through a static factory and hands it to sendRequest. On an IOException, sendRequest stops the
 * session and re-establishes it up to maxRetries times before failing. The sessionActive flag is
 * read and written only under this object's monitor.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class allows clients to connect to the ADSAP2 server and make requests.
 * @see com.valtarex.protocols.adsap2.Adsap2ConnectionPool
 */
public class Adsap2Client implements InterfaceAdsap2 {
	/**
	 * Log and property strings are built at class load by passing each literal through
	 * stringToChars and then decodeChars. Code elsewhere in the class refers to them by index, so
	 * every entry must keep its position.
	 */
	private static final String[] encodedStrings = new String[] {
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
		};

	private InetAddress serverAddress = null;
	/**
	 * Default port, used unless setServerPort is called before a session starts.
	 */
	private int serverPort = 3871;
	private String ciphers[] = ADSAP2_CIPHERS;
	private PrivateKey clientPrivateKey = null;
	private X509Certificate clientCertificates[] = null;
	private X509Certificate trustedCertificates[] = null;
	/**
	 * The system property is named by encodedStrings[31], with encodedStrings[30] as its default.
	 * A value that is not a number makes Integer.parseInt throw NumberFormatException during
	 * construction. This works because static encodedStrings is filled before any instance field
	 * initializer runs.
	 */
	private int timeout = Integer.parseInt(System.getProperty(encodedStrings[31], encodedStrings[30]));
	/**
	 * Set true by establishSession before the socket exists, so a second establishSession is
	 * refused even while the first is still connecting.
	 */
	private boolean sessionActive = false;
	/**
	 * socket and session are non-null only between a successful socket creation in
	 * establishSession and the next stopSession.
	 */
	private SSLSocket socket = null;
	private Adsap2Session session = null;

	/**
	 * Integer.getInteger returns the default of 1 when the property is missing or not a number.
	 * With 1, sendRequest calls performRequest at most twice.
	 */
	private static final int maxRetries =
		Integer.getInteger(decodeChars(stringToChars("")), 1);

	public Adsap2Client(
			InetAddress serverAddress,
			PrivateKey clientPrivateKey,
			X509Certificate clientCertificates[],
			X509Certificate trustedCertificates[]) {
		// The key and client certificates are stored directly. The address and trusted
		// certificates go through setters that only throw when a session is active, and a new
		// object has none.
		this.clientPrivateKey = clientPrivateKey;
		this.clientCertificates = clientCertificates;

		try {
			setServerAddress(serverAddress);
			setTrustedCertificates(trustedCertificates);
		} catch(ExceptionRequestFailed e) {
			//impossible
			Trace.logError(encodedStrings[29], encodedStrings[28], e);
		}
	}

	public synchronized boolean isSessionActive() {
		return sessionActive;
	}

	/**
	 * Acts as a test-and-set under the monitor: a request to activate is refused with false if the
	 * flag is already set, so two concurrent establishSession calls cannot both proceed. Passing
	 * false always clears the flag and returns true.
	 */
	private synchronized boolean changeSessionState(boolean sessionActive) {
		if (sessionActive) {
			if (isSessionActive()) {
				Trace.logError(encodedStrings[50], encodedStrings[51]);

				return false;
			} else {
				this.sessionActive = true;

				if (!Adsap2Message.breakAfterFirst) {
					return true;
				}
			}
		}

		this.sessionActive = false;

		return true;
	}

	/**
	 * This setter and the four like it throw ExceptionRequestFailed while a session is active, so
	 * settings cannot change under an open socket.
	 */
	public synchronized void setServerAddress(InetAddress serverAddress) throws ExceptionRequestFailed {
		if (isSessionActive()) {
			Trace.logError(encodedStrings[27], encodedStrings[26]);

			throw new ExceptionRequestFailed();
		}

		this.serverAddress = serverAddress;
	}

	public synchronized void setTrustedCertificates(X509Certificate trustedCertificates[]) throws ExceptionRequestFailed {
		if (isSessionActive()) {
			Trace.logError(encodedStrings[61], encodedStrings[60]);

			throw new ExceptionRequestFailed();
		}

		this.trustedCertificates = trustedCertificates;
	}

	public synchronized void setServerPort(int serverPort) throws ExceptionRequestFailed {
		if (isSessionActive()) {
			Trace.logError(encodedStrings[48], encodedStrings[49]);

			throw new ExceptionRequestFailed();
		}

		this.serverPort = serverPort;
	}

	public synchronized void setTimeout(int timeout) throws ExceptionRequestFailed {
		if (isSessionActive()) {
			Trace.logError(encodedStrings[5], encodedStrings[4]);

			throw new ExceptionRequestFailed();
		}

		this.timeout = timeout;
	}

	public synchronized void setCiphers(String ciphers[]) throws ExceptionRequestFailed {
		if (isSessionActive()) {
			Trace.logError(encodedStrings[20], encodedStrings[21]);

			throw new ExceptionRequestFailed();
		}

		this.ciphers = ciphers;
	}

	/**
	 * Claims the session flag first, then validates settings, builds the socket factory, opens the
	 * socket, sets its read timeout and starts the session. Each failure path clears the flag
	 * again, so a failed call leaves the client ready for another attempt.
	 */
	public void establishSession() throws ExceptionRequestFailed, IOException {
		if (!changeSessionState(true)) {
			Trace.logError(encodedStrings[41], encodedStrings[38]);

			throw new ExceptionRequestFailed();
		}

		try {
			// Trusted certificates are not required here; whatever trustedCertificates holds,
			// including null, is passed to SSLHelper unchanged.
			if (serverAddress == null || clientPrivateKey == null || clientCertificates == null) {
				Trace.logError(encodedStrings[43], encodedStrings[44]);
				changeSessionState(false);

				throw new ExceptionRequestFailed();
			}

			try {
				Trace.logInfo(encodedStrings[42], encodedStrings[45]);

				javax.net.ssl.SSLSocketFactory sslSocketFactory = SSLHelper.getSSLSocketFactory(
						clientPrivateKey,
						clientCertificates,
						trustedCertificates);
	
				// The server is given by the textual IP from getHostAddress, not a host name.
				socket = SSLHelper.createSSLSocket(
						null,
						serverAddress.getHostAddress(),
						serverPort,
						timeout,
						ciphers,
						sslSocketFactory);
			} catch(IOException e) {
				Trace.logError(encodedStrings[39], encodedStrings[46], e);
				changeSessionState(false);

				throw e;
			} catch(ExceptionRequestFailed e) {
				Trace.logError(encodedStrings[40], encodedStrings[36], e);
				changeSessionState(false);

				throw e;
			}
			Trace.logInfo(encodedStrings[37], encodedStrings[47]);

			// The same timeout becomes the socket read timeout. A stalled reply therefore surfaces
			// as SocketTimeoutException, an IOException, in performRequest, and sendRequest treats
			// that as a reason to reconnect.
			socket.setSoTimeout(timeout);

			session = new Adsap2Session(socket);
			session.startSession();
		} catch(IOException e) {
			stopSession();
			throw e;
		}
	}

	/**
	 * The flag is cleared before the socket is closed. If close throws, the exception is rethrown
	 * before socket and session are reset to null, so those fields keep their old objects.
	 */
	public synchronized void stopSession() throws ExceptionRequestFailed, IOException {
		try {
			Trace.logInfo(encodedStrings[63], encodedStrings[62]);

			changeSessionState(false);

			if (socket != null) {
				socket.close();
			}
		} catch(IOException e) {
			throw e;
		}

		socket = null;
		session = null;
	}

	/**
	 * Each request method follows this pattern and casts the reply to the type it expects. A reply
	 * of another type raises ClassCastException rather than ExceptionRequestFailed.
	 */
	public Adsap2StatusReply setCertificates(X509Certificate preferredCertificate, X509Certificate adsap2Certificate, PrivateKey privateKey) throws ExceptionRequestFailed {
		Trace.logInfo(encodedStrings[0], encodedStrings[2]);
		Adsap2SetCertificatesRequest request =
			Adsap2SetCertificatesRequest.createSetCertificatesRequest(
					preferredCertificate,
					adsap2Certificate,
					privateKey);
		Trace.logInfo(encodedStrings[3], encodedStrings[1]);

		return (Adsap2StatusReply) sendRequest(request);
	}

	public Adsap2StatusReply clearCertificates() throws ExceptionRequestFailed {
		Trace.logInfo(encodedStrings[33], encodedStrings[32]);
		Adsap2ClearCertificatesRequest request = Adsap2ClearCertificatesRequest.createClearCertificatesRequest();
		Trace.logInfo(encodedStrings[35], encodedStrings[34]);

		return (Adsap2StatusReply) sendRequest(request);
	}

	public Adsap2PreauthorizeReply preAuthorize(X509Certificate clientCertificate) throws ExceptionRequestFailed {
		Trace.logInfo(encodedStrings[9], encodedStrings[6]);
		Adsap2PreauthorizeRequest request = Adsap2PreauthorizeRequest.createPreauthorizeRequest(clientCertificate);
		Trace.logInfo(encodedStrings[7], encodedStrings[8]);

		return (Adsap2PreauthorizeReply) sendRequest(request);
	}

	/**
	 * Sends an authorize request for the given client certificate.
	 *
	 * @param clientCertificate
	 * @throws ExceptionRequestFailed
	 */
	public Adsap2AuthorizeReply authorize(X509Certificate clientCertificate) throws ExceptionRequestFailed {
		Trace.logInfo(encodedStrings[57], encodedStrings[56]);
		Adsap2AuthorizeRequest request = Adsap2AuthorizeRequest.createAuthorizeRequest(clientCertificate);
		Trace.logInfo(encodedStrings[58], encodedStrings[59]);

		return (Adsap2AuthorizeReply) sendRequest(request);
	}

	/**
	 * Sends an authorize request with a user name, a public key, a ticket and groups.
	 *
	 * @param username
	 * @param publicKey
	 * @param ticket
	 * @param groups The groups to which the user is a member
	 * @throws ExceptionRequestFailed
	 */
	public Adsap2AuthorizeReply authorize(String username, PublicKey publicKey, String ticket, String groups[]) throws ExceptionRequestFailed {
		// The authorize overloads differ only in which createAuthorizeRequest factory builds the
		// request.
		Trace.logInfo(encodedStrings[23], encodedStrings[22]);
		Adsap2AuthorizeRequest request = Adsap2AuthorizeRequest.createAuthorizeRequest(username, publicKey, ticket, groups);
		Trace.logInfo(encodedStrings[25], encodedStrings[24]);

		return (Adsap2AuthorizeReply) sendRequest(request);
	}

	/**
	 * Sends an authorize request with a user name, a password, a ticket and groups.
	 *
	 * @param username
	 * @param password
	 * @param ticket
	 * @param groups The groups to which the user is a member
	 * @throws ExceptionRequestFailed
	 */
	public Adsap2AuthorizeReply authorize(String username, String password, String ticket, String groups[]) throws ExceptionRequestFailed {
		Trace.logInfo(encodedStrings[52], encodedStrings[55]);
		Adsap2AuthorizeRequest request = Adsap2AuthorizeRequest.createAuthorizeRequest(username, password, ticket, groups);
		Trace.logInfo(encodedStrings[53], encodedStrings[54]);

		return (Adsap2AuthorizeReply) sendRequest(request);
	}

	/**
	 * Trace with maxRetries 1: attempt 0 fails, the session is stopped, 0 < 1 so it reconnects and
	 * attempts becomes 1. The request is tried again; if it fails, 1 < 1 is false, the loop breaks
	 * and ExceptionRequestFailed is thrown. A failed reconnect throws at once.
	 */
	private Adsap2Message sendRequest(Adsap2Message request) throws ExceptionRequestFailed {
		Trace.logInfo(encodedStrings[19], encodedStrings[11]);

		// A null session means establishSession has not succeeded, or stopSession ran since.
		if (session == null) {
			Trace.logError(encodedStrings[15], encodedStrings[12]);

			throw new ExceptionRequestFailed();
		}

		int attempts = 0;
		while (true) {
			try {
				return session.performRequest(request);
			} catch(IOException e) {
				Trace.logError(encodedStrings[13], encodedStrings[17], e);

				//stop and then start a new session if we can
				try {
					// Errors from stopping are logged and swallowed so that a reconnect is still
					// attempted.
					stopSession();
				} catch(Exception e2) {
					Trace.logError(encodedStrings[14], encodedStrings[10], e2);
				}

				if (attempts < maxRetries) {
					try {
						establishSession();
					} catch(Exception e3) {
						Trace.logError(encodedStrings[18], encodedStrings[16], e3);

						throw new ExceptionRequestFailed();
					}
				} else {
					break;
				}

				attempts++;
			}
		}

		//all is lost
		throw new ExceptionRequestFailed();
	}

	/**
	 * Only a one-character string has its character XORed with 0x40; longer strings pass through
	 * unchanged.
	 */
	private static char[] stringToChars(String str) {
		char chars[] = str.toCharArray();
	
		if (chars.length == 1) {
			chars[0] ^= 0x40;
		}
	
		return chars;
	}
		
	/**
	 * XORs each character in place with one of five fixed characters chosen by index mod 5. For
	 * example, index 7 gives 7 % 5 = 2 and uses 'G'. The result is interned.
	 */
	private static String decodeChars(char chars[]) {
		for (int i = 0, length = chars.length; i < length; i++) {
			switch(i % 5) {
			case 0:
				chars[i] ^= '\u003A';
				break;

			case 1:
				chars[i] ^= '\u0018';
				break;

			case 2:
				chars[i] ^= 'G';
				break;

			case 3:
				chars[i] ^= '.';
				break;

			default:
				chars[i] ^= '@';
				break;
			}
		}
	
		return new String(chars).intern();
	}

}
