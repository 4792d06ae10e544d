package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;

/**
 * this class is used to allow other threads to be able to block until startup of the adsap2 server
 * is complete
 * 
 */
class StartupMonitor {
    final Adsap2Server server;

    public StartupMonitor(Adsap2Server server) {
        this.server = server;

        started = false;
        finished = false;
    }

    /**
     * this method is called by a seperate thread to wait until startup of this object is complete,
     * if startup is already complete then this method will return immediately
     */
    synchronized public void waitUntilStartupComplete() {
        Trace.logInfo(strings[6],
                strings[5]);
        while (!started) {
            try {
                Trace.logInfo(strings[1],
                        strings[7]);
                wait();
            } catch (InterruptedException e) {
                Trace
                        .logInfo(strings[3],
                                strings[2]);
            }
        }
        Trace.logInfo(strings[4],
                strings[0]);
    }

    /**
     * this method is called by a seperate thread to wait until execution of this object is
     * complete, if execution is already complete then this method will return immediately
     * 
     */
    synchronized public void waitUntilExcecutionComplete() {
        Trace
                .logInfo(strings[8],
                        strings[15]);
        while (!finished) {
            try {
                Trace.logInfo(strings[10],
                        strings[12]);
                wait();
            } catch (InterruptedException e) {
                Trace.logInfo(strings[11],
                        strings[9]);
            }
        }
        Trace.logInfo(strings[14],
                strings[13]);
    }

    /**
     * this method is called by the Adsap2Server object once startup functions are complete, this
     * method wakes up the blocked threads or it does nothing if no thread is blocked
     */
    synchronized public void startupComplete() {
        Trace
                .logInfo(
                        strings[20],
                        strings[21]);
        started = true;
        notifyAll();
    }

    /**
     * this method is called by the Adsap2Server object once execution functions are completed, this
     * method wakes up the blocked threads or it does nothing if no thread is blocked
     */
    synchronized public void executionComplete() {
        Trace
                .logInfo(
                        strings[19],
                        strings[16]);
        if (!started) {
            Trace
                    .logError(strings[17],
                            strings[18]);
            started = true;
        }
        finished = true;
        notifyAll();
    }

    private boolean started;

    private boolean finished;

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
            cArray[0]  = (char) (cArray[0] ^ 106);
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
                             case 0: chars[i] = (char)(chars[i] ^ 62); break;   
                             case 1: chars[i] = (char)(chars[i] ^ 30); break;   
                             case 2: chars[i] = (char)(chars[i] ^ 46); break;
                             case 3:  chars[i] = (char)(chars[i] ^ 70); break;
                             default:  chars[i] = (char)(chars[i] ^ 106); break;  
                         }
                    }
             return new String(chars).intern();
    }
    
};
