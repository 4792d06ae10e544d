/*
 * Opens a TCP connection to a given address and port, either directly or after binding a chosen
 * local address and a random port. The constructor picks the mode. In bind mode,
 * connectWithLocalBind walks the network interfaces: selectBindAddress filters each interface's
 * addresses, and pickClosestAddress picks one into bindAddress, raising m_bExit to stop the walk.
 * getLocalAddress then reports that bound address. I/O failures reach callers as
 * UncheckedIOException.
 */
package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Collections;
import java.util.Random;
import java.util.Vector;

public class IPv6Socket extends Socket
{

    /**
     * Raised once a bind address is found and again after a successful connect; it ends the
     * interface walk.
     */
    public boolean m_bExit = false;
    IPv6Socket ipv6Peer = null;
    InetAddress localAddress = null;
    InetAddress remoteAddress = null;
    InetAddress bindAddress = null;
    /**
     * These defaults stay in place for the no-argument constructor, which leaves an unconnected
     * socket.
     */
    int remotePort = 22;
    boolean bindMode = false;
    int connectTimeout = 0;
    
    private static final String strings[] = new String[]{
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString(""),
        prepareAndDecodeString("")
    };

    public IPv6Socket() throws IOException
    {    	
    }
    
    /**
     * The constructor cannot throw IOException, so connect failures are printed and rethrown as
     * UncheckedIOException; the bind path wraps its own failures the same way.
     */
    public IPv6Socket( InetAddress addr, int port, int connectTimeoutLocal )
    {
    	Trace.logInfo( strings[19], strings[18] + addr.getHostAddress() + strings[20] + port );
    	
    	remoteAddress = addr;
    	remotePort = port;
    	
    	connectTimeout = connectTimeoutLocal;
    	
    	InetSocketAddress isadd = new InetSocketAddress( addr, port );
    	
    	
    	if( addr.getHostAddress().indexOf( "" ) == -1 )
    	{
    		Trace.logInfo( strings[22], strings[24] );
    		try
    		{
	            super.connect( isadd, connectTimeout );
	        }
	        catch (IOException exc)
	        {
	            exc.printStackTrace();
	            throw new UncheckedIOException( exc );
	        }  
    	}
    	else // otherwise bind to a chosen local address before connecting
    	{
    		Trace.logInfo( strings[23], strings[21] );
    		// Set before connecting so that getLocalAddress reports the bound address instead of
    		// the socket's own.
    		bindMode = true;
    		connectWithLocalBind( isadd);
    	}
    }

    private void connectWithLocalBind( SocketAddress address )
    {
    	Trace.logInfo( strings[3], strings[11] );
    	
    	try
        {
			// Interfaces are tried in enumeration order, and the walk stops at the first one that
			// yields any acceptable address, so later interfaces are never examined.
			for( NetworkInterface iface : Collections.list( NetworkInterface.getNetworkInterfaces() ))
			{
				selectBindAddress( iface );
				if( m_bExit )
				{
					break;
				}
			}
			
			// If no interface offered an address, the method returns without binding or connecting
			// and raises no error, leaving the socket unconnected.
			if( bindAddress != null )
			{
				try
				{	
					// Bind must precede connect so that the connection leaves from bindAddress; a
					// port already in use makes bind throw, which ends up as UncheckedIOException.
					int port = randomPort( 49152, 51152 );
					Trace.logInfo( strings[8], strings[0] + bindAddress.getHostAddress() + strings[1] + port );
					super.bind( new InetSocketAddress( bindAddress, port ));		
					
					Trace.logInfo( strings[4], strings[10] + bindAddress.getHostAddress() );
					
					InetSocketAddress peerAddress = new InetSocketAddress( remoteAddress, remotePort );
					
					
					try
			        {
						super.connect( peerAddress, connectTimeout );
						
						Trace.logInfo( strings[13], strings[9] + remoteAddress.getHostAddress() );
			        	
			        	if( isConnected())
			        	{
			        		Trace.logInfo( strings[14], strings[5] );
			        			
			        		m_bExit = true;
			        		localAddress = bindAddress;
			        	}

			        }
			        catch (IOException exc)
			        {
			            // Rethrown so that the catch below logs it and wraps it.
			            throw exc;
			        }
					
				}
				catch (IOException exc)
				{
					Trace.logError( strings[6], strings[7] + exc );
					throw new UncheckedIOException( exc );
				}
			}
        }
		catch( IOException e )
		{
			Trace.logError( strings[12], strings[2] + e );
			throw new UncheckedIOException( e );
		}
    	
    }
    
	public IPv6Socket getIPv6Socket()
	{
		return this;
	}
	
	@Override
	public InetAddress getLocalAddress()
	{
		// in bind mode, report the local address that was bound
		if( !bindMode )
		{
			Trace.logInfo( strings[27], strings[32] );
			return super.getLocalAddress();
		}
		else if( localAddress == null )
		{
			// In bind mode with nothing bound yet, an address resolved from a table entry with
			// port 0 is cached and returned on every later call.
			InetSocketAddress tmpSock = new InetSocketAddress( strings[33], 0 );
			localAddress = tmpSock.getAddress();
			
			Trace.logInfo( strings[30], strings[28] );
		}
		Trace.logInfo( strings[29], strings[31] + localAddress.getHostAddress() );

		return localAddress;
	}

	
	private void selectBindAddress( NetworkInterface iface ) throws SocketException
	{
		Trace.logInfo( strings[25], strings[26] );
		
		Vector<InetAddress> list = new Vector<InetAddress>();
		for( InetAddress addrF : Collections.list( iface.getInetAddresses()))
		{
		    // Loopback, wildcard and link-local addresses never become candidates.
		    if( addrF.isLoopbackAddress())
		    {
		        continue;
		    }
		    else if( addrF.isAnyLocalAddress() || addrF.isLinkLocalAddress() )
		    {
		        continue;
		    }
		    else
		    {
		        boolean addrAccepted = true;
		        byte[] addrBytes = addrF.getAddress();
		        for( int i = 0; i < 2; i++ )
		        {
		            // Accept only addresses whose first byte is 0x20..0x40, 0xFC or 0xFD
		            if (( addrBytes[0] < 32 || addrBytes[0] > 64) && (addrBytes[0] != -4 && addrBytes[0] != -3 ))
		            {  
		                addrAccepted = false;
		                break;
		            }
		        }
		        if( addrAccepted )
		        {
		            list.add( addrF );
		       
		        }
		    }
		}

		// The choice replaces any earlier bindAddress, and m_bExit ends the caller's interface
		// walk.
		if( list.size() > 0 )
		{
		   bindAddress = pickClosestAddress( list, remoteAddress, iface );
		   m_bExit = true;
		}
	}
	
	private InetAddress pickClosestAddress( Vector<InetAddress> list, InetAddress remoteAddr, NetworkInterface defaultInterface )
	{
		if( list != null && remoteAddr != null && defaultInterface != null )
		{
			// Retrieve address to compare
			String compareStr = remoteAddr.getHostAddress();
			
			int largestSimilarCount = 0;
			int largestSimilarIndex = 0;
		
			// Retrieve Mac suffix Bytes
			byte[] suffixByte = getHardwareSuffix( defaultInterface );
		    
			// Each candidate is scored by how many leading characters its text form shares with
			// the remote address's text; for example, "ab:1" against "ab:5" scores 3. The strict >
			// keeps the first of equal scores.
			for( int i = 0; i < list.size(); i++ )
		    {
				int localCount = 0;
				InetAddress address = list.elementAt( i );
				byte[] addrBytes = address.getAddress();
				int len = addrBytes.length;
				
				// When the interface has a MAC of two or more bytes, only candidates whose last
				// two bytes match its last two MAC bytes are scored. If none match or all score 0,
				// index 0 is returned.
				if( suffixByte == null || ( addrBytes[len-2] == suffixByte[0] && addrBytes[len-1] == suffixByte[1] ))
				{
					String localAddr = address.getHostAddress();
		
					for( int j = 0; j < localAddr.length(); j++ )
		        	{
		        		if( j < compareStr.length() && localAddr.charAt( j ) == compareStr.charAt( j ))
		        		{
		        			localCount++;
		        		}
		        		else
		        		{
		        			break;
		        		}
		        	}
		        	
		        	if( localCount > largestSimilarCount )
		        	{
		        		largestSimilarCount = localCount;
		        		largestSimilarIndex = i;
		        	}
				}
		    		
		   }
		   return list.elementAt( largestSimilarIndex );
		}
		else  	// Return Default Address
		{
			Trace.logInfo( strings[15], strings[17] );
		
			// Reached only when an argument is null: a table-entry host with port 0 is resolved
			// and its address returned.
			InetSocketAddress tmpSock = 
				new InetSocketAddress( strings[16], 0 );
			
			return tmpSock.getAddress();
		}
	}


	private byte[] getHardwareSuffix(NetworkInterface defaultInterface)
	{
		byte[] macBytes = null;
		try
		{
			macBytes = defaultInterface.getHardwareAddress();
		}
		catch (SocketException e)
		{
			e.printStackTrace();
			return null;
		}

		// Returns the last two MAC bytes. A lookup failure or a missing MAC yields null, which
		// turns off the suffix filter in pickClosestAddress.
		int len = ( macBytes == null ) ? 0 : macBytes.length;
		if( len > 1 )
		{
			byte[] retBytes = new byte[2];
			retBytes[0] = macBytes[len-2];
			retBytes[1] = macBytes[len-1];
			
			return retBytes;
		}
		else
		{
			return macBytes;
		}
	}
	
	// Random number in the range [min, max]
	private int randomPort(int min, int max) 
	{
		Random random = new Random();
	    // nextDouble lies in [0,1), so the span max-min+1 is scaled and truncated. For
	    // 49152..51152 the span is 2001, and 0.5 gives 1000, so the port is 50152. Long arithmetic
	    // keeps wide spans from overflowing int.
	    return (int)(min + ((long)(((long)max-min+1L)*random.nextDouble())));
	}
	
	/**
	 * Uses the same XOR scheme as the SSH2 helper with its own five keys; a single-char input gets
	 * 0x36 here, then 0x2c from the index-0 case.
	 */
	private static char[] prepareKey(String string)
	{
	    char[] chars = string.toCharArray();
	    if (chars.length == 1)
	        chars[0] = (char)(chars[0] ^ 0x36);
	    return chars;
	}
	
	private static String decodeString(char[] chars)
	{
	    for (int i = 0, len = chars.length; (len = len) > i; i++)
	        switch(i % 5)
	        {
	        case 0:
	            chars[i] = (char)(chars[i] ^ 0x2c);
	            break;
	        case 1:
	            chars[i] = (char)(chars[i] ^ 'c');
	            break;
	        case 2:
	            chars[i] = (char)(chars[i] ^ '[');
	            break;
	        case 3:
	            chars[i] = (char)(chars[i] ^ 'w');
	            break;
	        default:
	            chars[i] = (char)(chars[i] ^ 0x36);
	        }

	    return new String(chars).intern();
	}

    private static String prepareAndDecodeString(String string)
    {
        return decodeString(prepareKey(string));
    }

}
