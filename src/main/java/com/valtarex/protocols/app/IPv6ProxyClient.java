package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * IPv6ProxyClient: Implements the App Proxy client.  ==============================================
 *
 * Connects to the requested host and port and starts the threads that relay
 * data between that connection and the client socket accepted by the proxy
 * server.
 */
public class IPv6ProxyClient extends Thread
{
    // The client socket accepted by the proxy server
    Socket clientSocket = null;

    // The socket to communicate with the target
    Socket targetSocket = null;

    // The target's input stream
    DataInputStream targetInput = null;

    // The target's output stream
    DataOutputStream targetOutput = null;

    // The port to connect to on the target host
    int port = 4122;

    boolean stopRequested = false;

    String host = ""; //$NON-NLS-1$

    private static final String[] messages = new String[]{as256(as64("")),
                                                              as256(as64("")),
                                                              as256(as64("")),
                                                              as256(as64("")),
                                                              as256(as64("")),
                                                              as256(as64("")),
                                                              as256(as64(""))};

    /**
     * Creates a client for the given target host.
     * @param host
     * @param socket
     * @param port
     */
    public IPv6ProxyClient(String host, Socket socket, int port)
    {
        Trace.logInfo(messages[5], messages[6] + host + messages[3] + socket + messages[4] + port);
        this.host = host;
        clientSocket = socket;
        this.port = port;
    }

    /**
     * Closes the opened sockets.
     */
    private void closeSockets()
    {
        try
        {
            try
            {
                clientSocket.close();
            }
            finally
            {
                if (targetSocket != null) targetSocket.close();
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * stop this client
     */
    public void stopClient()
    {
        closeSockets();
        stopRequested = true;
    }

    /**
     * the main run loop
     */
    @Override
    public void run()
    {
        /* Initialize network sockets */
        try
        {
            Trace.logInfo(messages[2], messages[1] + host + messages[0] + port);
            targetSocket = new Socket(host, port);
            targetInput = new DataInputStream(targetSocket.getInputStream());
            targetOutput = new DataOutputStream(targetSocket.getOutputStream());

            ClientWriteThread writeThread = new ClientWriteThread(this);
            writeThread.start();

            ClientReadThread readThread = new ClientReadThread(this);
            readThread.start();

        }
        catch (UnknownHostException e)
        {
            System.err.println(e);
            closeSockets();
        }
        catch (IOException e)
        {
            System.err.println(e);
            closeSockets();
        }
    }

    static void closeClient(IPv6ProxyClient client)
    {
        client.closeSockets();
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
			carr[0] = (char) (carr[0] ^ 'j');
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
			carr[i] = (char) (carr[i] ^ "8w%}j".charAt(i % 5));
		return new String(carr).intern();
	}
}
