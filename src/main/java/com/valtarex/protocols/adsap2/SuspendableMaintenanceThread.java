package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.util.ThreadContinuous;

/**
 * this thread periodically checks the connections of the adsap2 server, the checks can be
 * suspended and resumed as needed
 */
class SuspendableMaintenanceThread extends ThreadContinuous {
	/**
	 * this is a reference to the server that this thread is associated with, it is used to
	 * check the server connections
	 */
	final Adsap2Server server;
	private boolean suspended = false;

	/**
	 * primary constructor for the Maintenance thread
	 * 
	 * @param server
	 *            - this parameter must be non-null
	 */
	SuspendableMaintenanceThread(Adsap2Server server, long delayTime) {
		super(delayTime);
		this.server = server;
	}

	/**
	 * implements functionality from ThreadContinuous to check the server connections unless this
	 * thread is suspended
	 */
	protected void performTask() {
		if (suspended) {
			return;
		} else {
			Adsap2Server.checkServerConnections(server);
		}

	}

	public void suspendThread() {
		Trace.logInfo(strings[0],
				strings[1]);
		suspended = true;
	}

	public void resumeThread() {
		Trace.logInfo(strings[2],
				strings[3]);
		suspended = false;
	}

	private static final String[] strings = { 
		$(""), 
		$(""),
		$(""),
		$("")};
	private static String $(String str) {
		return xorToString(toXorChars(str));
	}
	/** A method that convert a java string to a XorChars
	 *  @param str - String to be converted
	 *  **/
	private static char[] toXorChars( String str ) {  
		char[] cArray =  str.toCharArray();
		if(cArray.length == 1) { 
			cArray[0]  = (char) (cArray[0] ^ 49);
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
							 case 0: chars[i] = (char)(chars[i] ^ 57); break;   
							 case 1: chars[i] = (char)(chars[i] ^ 49); break;   
							 case 2: chars[i] = (char)(chars[i] ^ 9); break;
							 case 3:  chars[i] = (char)(chars[i] ^ 10); break;
							 default:  chars[i] = (char)(chars[i] ^ 49); break;  
						 }
					}
			 return new String(chars).intern();
	}
};
