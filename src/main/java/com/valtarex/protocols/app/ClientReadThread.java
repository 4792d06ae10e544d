/*
 * Copies bytes arriving on a proxy client's socket to that client's target output stream, with one
 * read per performTask call. It uses the shared client fields stopRequested, clientSocket and
 * targetOutput. On end of stream, an I/O failure or any other exception, it stops this thread and
 * also calls IPv6ProxyClient.closeClient.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;

class ClientReadThread extends ThreadContinuous
{
	final IPv6ProxyClient client;
	
	ClientReadThread(IPv6ProxyClient client) 
	{
		super(0);
		this.client = client;
	}	

	public void performTask() 
	{		
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		int bytesRead;
		
		// Execution continues past stopThread, so one more read is still attempted in this call.
		if (client.stopRequested == true) 
		{
			stopThread();
		}			

		try
		{			
			try 
			{
				InputStream in = client.clientSocket.getInputStream();
										
				int bytesAvailable = in.available();
				// A zero-length array would make read return 0 at once without waiting, so asking
				// for one byte makes it block until data or end of stream arrives. For example,
				// available 0 gives a 1-byte buffer and available 300 gives a 300-byte one.
				if (bytesAvailable == 0)
				{
					bytesAvailable = 1;
				}
				byte data[] = new byte[bytesAvailable];
	
				// A read timeout surfaces as InterruptedIOException, which is swallowed so the
				// connection stays open and the next call reads again. That catch must precede
				// IOException because it is a subclass.
				bytesRead = in.read(data);
				
				if (bytesRead == -1)
				{
					// client disconnected (blown away the socket)
					stopThread();
					IPv6ProxyClient.closeClient(client);
					return;
				}
				
				if (bytesRead > 0)
				{
					for (int j=0; j<bytesRead; j++)
					{
						bo.write(data[j]);
					}
					
					byte dataArray[] = bo.toByteArray();
					
					if (client.clientSocket.isConnected())
					{
						client.targetOutput.write(dataArray);
						bo.reset();
					}
					else
					{
						IPv6ProxyClient.closeClient(client);
					}
				}
			}
			catch (SocketException se) 
			{
				se.printStackTrace();
				stopThread();
				IPv6ProxyClient.closeClient(client);
			}
			catch (InterruptedIOException ie) 	{}
			catch (IOException ie)
			{
				ie.printStackTrace();
				stopThread();
				IPv6ProxyClient.closeClient(client);
			}
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			stopThread();
			IPv6ProxyClient.closeClient(client);
		}
	}
}
