package com.valtarex.protocols.snmp;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * A singleton which hands SNMP requests to a single dispatcher.
 */
public class ThreadSnmpService
{
	public final static int MAX_DATAGRAM = 8192;

	public final static int SNMP_REQUEST_PORT = 161;

	public final static int SNMP_TRAP_PORT = 162;

	/**
	 * Returns the singleton. Never returns null.
	 */
	public static ThreadSnmpService getInstance()
	{
		return instance;
	}

	/**
	 * Gets the SNMP service ready to accept SNMP requests.
	 * 
	 * This method does nothing if the service has already been started.
	 * 
	 * @throws SocketException
	 *             The dispatcher could not be created.
	 */
	public synchronized static void startup() throws SocketException
	{
		try
		{
			if (getInstance().thread == null)
			{
				getInstance().thread = new SnmpRequestDispatcher(null);
			}
		}
		catch (SocketException e)
		{
			throw e;
		}
	}

	/**
	 * Stops the SNMP service. If shutdown is called multiple times, or if it's
	 * called before the service is started, it silently will ignore the call.
	 */
	public synchronized static void shutdown()
	{
		// Shutdown thread.
		if (getInstance().thread != null)
		{
			SnmpRequestDispatcher thrd = getInstance().thread;
			getInstance().thread = null;

			// Wait for the thread to stop.
			try
			{
				thrd.stopThreadAndWait(8000L);
			}
			catch (Exception e)
			{
				// Ignore any exception.
			}
		}
	}

	/**
	 * Hands an SNMP request to the dispatcher. If the service is not running,
	 * the request's error status is set to NORESOURCE.
	 * 
	 * @param req
	 *            The request to send off.
	 * 
	 * @return True if the request is accepted by the dispatcher, false
	 *         otherwise.
	 */
	public boolean request(SnmpRequest req)
	{
		boolean success = false;

		SnmpRequestDispatcher thrd = getInstance().thread;
		if (thrd == null)
		{
			req.setErrorStatus(SnmpErrorStatus.NORESOURCE);
		}
		else
		{
			success = thrd.request(req);
		}

		return success;
	}

	/**
	 * Stores the UDP socket used for communication.
	 * 
	 * @param sock
	 *            The UDP socket to use.
	 * 
	 * @return The UDP socket that was passed in as sock.
	 */
	static DatagramSocket setSocket(DatagramSocket sock)
	{
		socket = sock;
		return socket;
	}

	/**
	 * Gets the stored UDP socket.
	 */
	static DatagramSocket getSocket()
	{
		return socket;
	}

	/**
	 * Gets the number of milliseconds that the thread should delay.
	 * 
	 * @return The number of milliseconds that the thread should delay.
	 */
	static long getTimeoutMillis()
	{
		return timeoutMillis;
	}

	/**
	 * Singleton construction.
	 */
	private ThreadSnmpService()
	{
	}

	/** The class that handles the requests. */
	private static SnmpRequestDispatcher thread = null;

	/** The UDP socket used for communication. */
	private static DatagramSocket socket = null;

	/** The singleton instance. */
	private static ThreadSnmpService instance = new ThreadSnmpService();

	private static final String timeoutProperty = System.getProperty(decodeString(toCharArrayXor("")));

	private static final long timeoutMillis = (timeoutProperty != null) ? Long.parseLong(timeoutProperty)
			: 1000L;

	private static char[] toCharArrayXor(String text) {
		char[] rs = text.toCharArray();
		if (rs.length == 1) {
			rs[0] ^= 19;
		}
		return rs;
	}

	private static String decodeString(char[] text)
	{
		char[] in = text;
		final char pad[] = {68, 120, 66, 2, 19};
		for (int i = 0, n = (in = text).length; n > i; i++) {
			in[i] = (char) (in[i] ^ pad[i % pad.length]);
		}
		return new String(in).intern();
	}
}
