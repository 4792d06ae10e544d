/*
 * A keyed, process-wide connection pool whose single instance is built during class
 * initialization. Pool limits, eviction timing and retry settings are read from system properties,
 * with defaults. The names of those properties are produced by two private character-XOR helpers.
 * borrowObject converts a String handed out by the pool into a session through the shared
 * AsmpSessionFactory. Observers are registered on that same factory.
 */
package com.valtarex.protocols.asmp;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Observer;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class AnonymousAsmpConnectionPool extends GenericKeyedObjectPool {
	/** ***** CONSTANTS ***** */
	//	Asmp specific constants
	private static final int maxActive = 
		Integer.parseInt(System
			.getProperty(xorToString(xorToChars("")), Integer
				.toString(4)));
	/**
	 * Each setting reads a system property and falls back to the given default. A value that is
	 * not numeric makes parseInt or parseLong throw during class initialization, so the class
	 * fails to load.
	 */
	private static final int maxIdle = 
		Integer.parseInt(System
			.getProperty(xorToString(xorToChars("")), Integer
				.toString(1)));
	/**
	 * The default is -1. In commons-pool a negative maxTotal sets no limit across all keys, while
	 * maxActive (default 4) still caps each key.
	 */
	private static final int maxTotal = 
		Integer.parseInt(System
			.getProperty(xorToString(xorToChars("")), Integer
				.toString(-1)));
	/**
	 * Because the constructor selects WHEN_EXHAUSTED_BLOCK, a borrower waits at most this many
	 * milliseconds (default 100) for a free slot before the borrow fails.
	 */
	private static final long maxWait = Long.parseLong(System
		.getProperty(xorToString(xorToChars("")), Long.toString(100L)));
	private static final long timeBetweenEvictionRunsMillis = Long
		.parseLong(System.getProperty(xorToString(xorToChars("")),
			Long.toString(10000L)));
	/**
	 * By default the evictor runs every 10000 ms and removes objects that have been idle for at
	 * least 600000 ms, which is ten minutes.
	 */
	private static final long minEvictableIdleTimeMillis = Long
		.parseLong(System.getProperty(xorToString(xorToChars("")),
			Long.toString(600000L)));

	// Retry settings, overridable through system properties
	private static final int retryCount = 
		Integer.parseInt(System
			.getProperty(xorToString(xorToChars("")), Integer
				.toString(0)));
	/**
	 * The defaults are 0 retries and 500 ms between retries. These values are only exposed through
	 * the package-level getters below.
	 */
	private static final int retryDelayMillis = 
		Integer.parseInt(System
			.getProperty(xorToString(xorToChars("")), Integer
				.toString(500)));
			

	/** ***** STATIC VARIABLES ***** */
	private static AsmpSessionFactory sessionFactory = null;
	/**
	 * This is declared after the constants and after sessionFactory = null. So the constructor
	 * sees the parsed settings, and its assignment to sessionFactory is not reset by the null
	 * initializer.
	 */
	private static AnonymousAsmpConnectionPool instance = new AnonymousAsmpConnectionPool();

	private AnonymousAsmpConnectionPool() {
		super();
		
		sessionFactory = new AsmpSessionFactory();
		this.setFactory(sessionFactory);
		this.setMaxActive(maxActive);
		this.setMaxIdle(maxIdle);
		this.setMaxTotal(maxTotal);
		this.setMaxWait(maxWait);
		this.setTestOnBorrow(true);
		this.setTestOnReturn(true);
		this.setTestWhileIdle(true);
		this.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
		this.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
		this.setWhenExhaustedAction(WHEN_EXHAUSTED_BLOCK);
	}

	public static AnonymousAsmpConnectionPool getInstance() {
		return instance;
	}

	// we throw away the object in the case of an exception

	public Object borrowObject(Object key) throws UnknownHostException,
		IOException, Exception {
		// The superclass may create or reuse an object here and, with testOnBorrow set, validates
		// it before returning it.
		Object tObject = super.borrowObject(key);

		// Only a String result is turned into a session; any other object is returned unchanged.
		if (tObject instanceof String) {
			try {
				tObject = sessionFactory.createSession((String) tObject);
			} catch (UnknownHostException uhe) {
				// The UnknownHostException catch must come before the IOException one, because it
				// is a subclass. Each branch gives null back under the same key in place of the
				// borrowed object, then rethrows the original exception unchanged.
				this.returnObject(key, null);
				throw uhe;
			} catch (IOException ioe) {
				this.returnObject(key, null);
				throw ioe;
			} catch (RuntimeException re) {
				this.returnObject(key, null);
				throw re;
			} catch (Error e) {
				this.returnObject(key, null);
				throw e;
			}
		}

		return tObject;
	}

	/**
	 * Calling this static method triggers class initialization first, so the constructor has
	 * already set sessionFactory.
	 */
	public static void addObserver(Observer o) {
		sessionFactory.addObserver(o);
	}

	public static void deleteObserver(Observer o) {
		sessionFactory.deleteObserver(o);
	}

    static int getRetryCount() {
        return retryCount;
    }

    static int getRetryDelayMillis() {
        return retryDelayMillis;
    }

	/**
	 * Works on a copy of the string's characters. Only a one-character input has that character
	 * XORed with 0x79; any other length is returned as is.
	 */
	private static char[] xorToChars(String s) {
	    char[] chars = s.toCharArray();
	    if (chars.length == 1) {
	        chars[0] ^= 0x79;
	    }
	    return chars;
	}

	/**
	 * XORs each character in place with a key chosen by index mod 5 (92, 40, 40, 112, 121); for
	 * example, index 7 uses 40. The result is interned, so equal results share one String
	 * instance.
	 */
	private static String xorToString(char[] chars) {
	    for (int i = 0, length = chars.length; i < length; i++) {
	        char ch = chars[i];
	        switch (i % 5) {
	            case 0:
	                ch ^= 92;
	                break;
	            case 1:
	                ch ^= 40;
	                break;
	            case 2:
	                ch ^= 40;
	                break;
	            case 3:
	                ch ^= 112;
	                break;
	            default:
	                ch ^= 121;
	                break;
	        }
	        chars[i] = ch;
	    }
	    return new String(chars).intern();
	}
}
