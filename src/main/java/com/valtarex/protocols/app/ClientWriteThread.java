/*
 * Forwards data from the client's target input stream to the client socket, one byte per
 * performTask call. It closes the client and stops this thread when the target reaches end of
 * stream, an I/O error occurs, or the socket reports that it is not connected.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class ClientWriteThread extends ThreadContinuous
{
	final IPv6ProxyClient client;

	ClientWriteThread(IPv6ProxyClient client) 
	{
		super(0);
		this.client = client;
	}	

	public void performTask() 
	{		
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		
		try 
		{
			// This blocks for a single byte. On IOException, bo stays empty, so the write step
			// below is skipped.
			int data = client.targetInput.read();
			if (data == -1)
			{
				// target disconnected
				IPv6ProxyClient.closeClient(client);
				stopThread();
				return;
			}
			bo.write(data);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			IPv6ProxyClient.closeClient(client);
			stopThread();
		}
		
		if (client.stopRequested)
		{
			stopThread();
		}			
		if (bo.size() != 0)			
		{
			try 
			{
				// Writes hold the client's monitor, which serializes them with any other code that
				// synchronizes on the same client object.
				synchronized (client)
				{
					OutputStream out = client.clientSocket.getOutputStream();
					if (client.clientSocket.isConnected())
					{
						if (out != null && bo != null)
						{
						    byte buff[] = bo.toByteArray();
							out.write(buff);
						}
					}
					else
					{
						IPv6ProxyClient.closeClient(client);
						stopThread();
					}
				}				
			}
			catch (IOException ie)
			{
				ie.printStackTrace();
				stopThread();
				IPv6ProxyClient.closeClient(client);
			}				
		}
	}
}
