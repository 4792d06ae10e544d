package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * IPv6ProxyServer: Creates a listening proxy thread.  ============================================
 *
 * Binds the first free local port starting from the requested one, accepts a
 * connection from this machine on it and hands that connection to a new IPv6ProxyClient, which
 * connects to the proxied host.
 *
 * <p/>
 * Shutting down the ProxyServer:
 * <ol>
 * <Li>   Close the ServerSocket in the ProxyServer.</li>
 * <li>   Close the ProxyClient.</li>
 * <li>   Mark the ProxyServer thread to null.</li>
 * </ol>
 *
 *
 */
public class IPv6ProxyServer implements Runnable
{
    // Host to proxy connections to
    String host = ""; //$NON-NLS-1$

    // Port to create a listening socket
    int port = 0;

    // actually bound port
    int boundPort = 0;

    // timeout on accept()
    int timeout = 0;

    // Listening server socket
    ServerSocket serverSocket = null;

    // Client handling the accepted connection
    IPv6ProxyClient client = null;

    // Main thread that does a listen attempt.
    private Thread thread = null;

    private static final String[] messages = new String[]{as256(as64("")),
                                                               as256(as64("")),
                                                               as256(as64("")),
                                                               as256(as64("")),
                                                               as256(as64("")),
                                                               as256(as64("")),
                                                               as256(as64("")),
                                                               as256(as64("")),
                                                               as256(as64("")),
                                                               as256(as64("")),
                                                               as256(as64("")),
                                                               as256(as64("")),
                                                               as256(as64("")),
                                                               as256(as64("")),
                                                               as256(as64("")),
                                                               as256(as64("")),
                                                               as256(as64("")),
                                                               as256(as64(""))};

    /**
     * Construct a Proxy using the specified host name and IP(v6) port number.
     * The proxy listens and accepts socket connections on this port.
     *
     * @param host the host to proxy connections to/for
     * @param port the port numbert to listen & respond to connection attempts
     * @param timeout timeout on the accept()
     */
    public IPv6ProxyServer(String host, int port, int timeout)
    {
        Trace.logInfo(messages[15], messages[13] + host + messages[14] + port + messages[16] + timeout);

        this.host = host;
        this.port = port;
        this.timeout = timeout;

        thread = new Thread(this, messages[17] + port);
        thread.start();
    }

    /**
     * Main processing for accepting a connection.  When a connection is
     * accepted it constructs a Proxy Client for it.
     */
    @Override
    public void run()
    {
        Socket connection = null;
        try
        {
            boundPort = findFreePort(port);
            Trace.logInfo(messages[7], messages[0] + boundPort);
            serverSocket = new ServerSocket(boundPort, 0, InetAddress.getLoopbackAddress());
            serverSocket.setSoTimeout(timeout);

            synchronized(this)
            {
                notifyAll();
            }

            try
            {
                connection = serverSocket.accept();
                Trace.logInfo(messages[5],
                    messages[6] + connection.getInetAddress().getHostAddress() + messages[4] + port);
                client = new IPv6ProxyClient(host, connection, port);
                client.start();

            }
            catch (IOException ex)
            {
                Trace.logError(messages[2], messages[1], ex);
                boundPort = -1;
                if(connection != null) connection.close();
            }

        }
        catch (IOException | IllegalArgumentException ex)
        {
            Trace.logError(messages[8], messages[3], ex);
            boundPort = -1;
            ex.printStackTrace();
            synchronized(this)
            {
                notifyAll();
            }
        }
    }

    /**
     * Returns true until the proxy has been stopped.
     */
    public boolean isRunning()
    {
        return (thread != null);
    }

    /**
    * Return the actual port number the proxy is listening on.  Host/Port
    * is the proxied host:port and client application should connect to
    * "localhost:" + port.  This is necessary as findFreePort() may return
    * a different port number than the one originally specified.
    */
    public int getPort()
    {
        synchronized(this)
        {
            try
            {
                while (serverSocket == null && boundPort != -1) wait();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        Trace.logInfo(messages[12], messages[11] + boundPort);
        return (boundPort);
    }


    /**
    * Destroys the client when the server is destroyed.
    */
    public void stop()
    {
    	try {
    		if(serverSocket != null)
    			serverSocket.close();
    	} catch (IOException e) {
    		Trace.logError(messages[10], messages[9], e);
    		e.printStackTrace();
    	}
    	if(client != null)
    		client.stopClient();

    	Thread t = thread;
    	thread = null;
    	if(t != null)
    		t.interrupt();
    }

    /**
    * return first available port starting from first
    */
    private int findFreePort(int first)
    {
        int candidate = first;
        // Keep trying candidate ports, starting from the value 'first',
        // then adding 1 to candidate if it's not available.
        while(true)
        {
            ServerSocket serverSocket;
            try
            {
                serverSocket = new ServerSocket(candidate);
                serverSocket.close();
                break;
            }
            catch (IOException e)
            {
                candidate++;
            }
        }

        return (candidate);
    }

	/**
	 * Converts a string to a char array, masking a single-character string.
	 * 
	 * @param s
	 * @return the char array
	 */
	private static char[] as64(String s)
	{
		char[] carr = s.toCharArray();
		if(carr.length == 1)
			carr[0] = (char) (carr[0] ^ 'y');
		return carr;
	}

	/**
	 * decode 'char[] arr'
	 * 
	 * @param carr
	 * @return the decoded string
	 */
	private static String as256(char[] carr)
	{
		int len = carr.length;
		for (int i = 0; i < len; i++)
			carr[i] = (char) (carr[i] ^ "=@4\by".charAt(i % 5));
		return new String(carr).intern();
	}
}
