/*
 * A keyed, process-wide pool of ASMP sessions built once during class initialization. Limits come
 * from system properties, and each limit is logged through Trace when the pool is built.
 * borrowObject turns an AsmpKey handed out by the pool into a session through the shared
 * AsmpSessionFactory2. Two static maps link sessions to keys and collect sessions marked for
 * clearing; package code reaches them through getters, and clearByAddress fills the second map
 * from the first.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observer;
import java.util.Set;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class AsmpConnectionPool extends GenericKeyedObjectPool 
{
    // Initialized first: the constructor below logs with these strings
    private static final String[] logTags = 
    {
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars(""))
    };

    /** ***** CONSTANTS ***** */
    //  Asmp specific constants
    private static final int maxActive =
        Integer.parseInt(System
            .getProperty(xorToString(xorToChars("")), Integer
                .toString(4)));
    /**
     * Each setting reads a system property, with the default in the second argument. A value that
     * is not numeric throws during class initialization, so the class fails to load.
     */
    private static final int maxIdle =
        Integer.parseInt(System
            .getProperty(xorToString(xorToChars("")), Integer
                .toString(1)));
    /**
     * The default is 50 objects across all keys, while maxActive (default 4) caps each key.
     */
    private static final int maxTotal =
        Integer.parseInt(System
            .getProperty(xorToString(xorToChars("")), Integer
                .toString(50)));
    /**
     * With WHEN_EXHAUSTED_BLOCK, a borrower waits at most 5000 ms by default before the borrow
     * fails.
     */
    private static final long maxWait = Long.parseLong(System
        .getProperty(xorToString(xorToChars("")), Long.toString(5000L)));
    private static final long timeBetweenEvictionRunsMillis = Long
        .parseLong(System.getProperty(xorToString(xorToChars("")),
            Long.toString(5000L)));
    /**
     * By default the evictor runs every 5000 ms and removes objects idle for at least 60000 ms.
     */
    private static final long minEvictableIdleTimeMillis = Long
        .parseLong(System.getProperty(xorToString(xorToChars("")),
            Long.toString(60000L)));

    // Retry settings, overridable through system properties
    private static final int retryCount = 
        Integer.parseInt(System
            .getProperty(xorToString(xorToChars("")), Integer
                .toString(0)));
    /**
     * The defaults are 0 retries with a 500 ms delay, exposed only through the getters below.
     */
    private static final int retryDelayMillis = 
        Integer.parseInt(System
            .getProperty(xorToString(xorToChars("")), Integer
                .toString(500)));

    /** ***** STATIC VARIABLES ***** */
    private static AsmpSessionFactory2 sessionFactory = null;
    /**
     * Maps each ThreadAsmpSession to its AsmpKey. clearByAddress iterates this map while holding
     * its monitor, so code that changes it through getKeysBySession needs the same lock.
     */
    private static HashMap keysBySession = new HashMap();
    /**
     * Receives session-to-key pairs copied out by clearByAddress.
     */
    private static HashMap clearedSessions = new HashMap();

    /**
     * This is declared after both maps and after sessionFactory = null. So the constructor's
     * assignment survives, and the maps already exist when the instance is created.
     */
    private static AsmpConnectionPool instance = new AsmpConnectionPool();

    private AsmpConnectionPool() 
    {
        super();

        sessionFactory = new AsmpSessionFactory2();
        setFactory(sessionFactory);
        setMaxActive(maxActive);
        setMaxIdle(maxIdle);
        setMaxTotal(maxTotal);
        setMaxWait(maxWait);

        // Each line joins a tag from logTags with a numeric setting, for example the tag at index
        // 3 followed by 4 for the default maxActive. Indices 0 to 11 are used, so the array needs
        // twelve entries.
        Trace.logInfo(logTags[0], logTags[3] + maxActive);
        Trace.logInfo(logTags[4], logTags[5] + maxIdle);
        Trace.logInfo(logTags[7], logTags[8] + maxTotal);
        Trace.logInfo(logTags[1], logTags[9] + maxWait);
        Trace.logInfo(logTags[11], logTags[10] + timeBetweenEvictionRunsMillis);
        Trace.logInfo(logTags[2], logTags[6] + minEvictableIdleTimeMillis);

        // Validation on borrow, on return and during eviction runs (below) means the factory
        // checks each session at every stage.
        setTestOnBorrow(true);
        setTestOnReturn(true);

        setTestWhileIdle(true);
        setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
        setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);

        setWhenExhaustedAction(WHEN_EXHAUSTED_BLOCK);
    }

    public static AsmpConnectionPool getInstance() { return instance; }

    // we throw away the object in the case of an exception

    public Object borrowObject(Object key) 
        throws UnknownHostException, IOException, Exception
    {
        Object tObject = super.borrowObject(key);

        // Only an AsmpKey result is turned into a session; any other object is returned as is.
        if (tObject instanceof AsmpKey) 
        {
            try 
            {
                tObject = sessionFactory.createSession((AsmpKey)tObject);
            } 
            catch (UnknownHostException uhe) 
            {
                // The subclass catch must precede IOException. Each branch hands null back under
                // the key in place of the borrowed object, then rethrows the original exception.
                this.returnObject(key, null);
                throw uhe;
            } 
            catch (IOException ioe) 
            {
                this.returnObject(key, null);
                throw ioe;
            } 
            catch (RuntimeException re) 
            {
                this.returnObject(key, null);
                throw re;
            } 
            catch (Error e) 
            {
                this.returnObject(key, null);
                throw e;
            }
        }
        return tObject;
    }

    public static void addObserver(Observer o) 
    {
        sessionFactory.addObserver(o);
    }

    public static void deleteObserver(Observer o) 
    {
        sessionFactory.deleteObserver(o);
    }

    /**
     * Copies every entry whose key address equals the argument into clearedSessions. Nothing is
     * removed from keysBySession.
     */
    public static void clearByAddress(String address) 
    {
        synchronized (keysBySession) {
            Set entries = keysBySession.entrySet();
            for (Iterator i = entries.iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();

                ThreadAsmpSession session = (ThreadAsmpSession) entry.getKey();
                AsmpKey key = (AsmpKey) entry.getValue();
                // equals is called on the stored address, so a key with a null address throws
                // NullPointerException. A null argument matches no entry.
                if (key.getAddress().equals(address)) {
                    // Repeated calls for the same address put the same pairs again, and the
                    // HashMap keeps one entry per session.
                    clearedSessions.put(session, key);
                }
            }
        }

    }

    static int getRetryCount() 
    {
        return retryCount;
    }

    static int getRetryDelayMillis() 
    {
        return retryDelayMillis;
    }

    /**
     * Returns the live map, not a copy, so callers share its state and its lock.
     */
    static HashMap getKeysBySession()
    {
        return keysBySession;
    }
    
    static HashMap getClearedSessions() 
    {
        return clearedSessions;
    }
    
    /**
     * Only a one-character input has that character XORed with 0x75; other lengths are returned
     * unchanged.
     */
    private static char[] xorToChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x75;
        }
        return chars;
    }

    /**
     * Each character is XORed in place with a key chosen by index mod 5 (0xb, 0x12, 0x60, 0x32,
     * 0x75); for example, index 3 uses 0x32. The result is interned.
     */
    private static String xorToString(char[] chars) {
        for (int i = 0, length = chars.length; i < length; i++) {
            char ch = chars[i];
            switch (i % 5) {
                case 0:
                    ch ^= 0xb;
                    break;
                case 1:
                    ch ^= 0x12;
                    break;
                case 2:
                    ch ^= 0x60;
                    break;
                case 3:
                    ch ^= 0x32;
                    break;
                default:
                    ch ^= 0x75;
                    break;
            }
            chars[i] = ch;
        }
        return new String(chars).intern();
    }
}
