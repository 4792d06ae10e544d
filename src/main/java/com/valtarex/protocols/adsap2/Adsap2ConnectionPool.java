/*
 * A singleton keyed commons-pool over ADSAP2 sessions, with limits read from system properties
 * when the class loads. When the base pool hands back an Adsap2Key, borrowObject asks the shared
 * Adsap2SessionFactory to build the session, and releases the slot if that fails. Two static maps,
 * clients to keys and cleared clients, are shared with other package code through package-private
 * getters. clearByAddress fills the cleared map from the first. Observers are registered on the
 * factory.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observer;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * This class is used to handle pooling of ADSAP2 sessions. It uses commons-pool
 * as the underlying implementation.
 */
public class Adsap2ConnectionPool extends GenericKeyedObjectPool {
	/**
	 * Defaults: 4 active per key, 1 idle, maxTotal -1 (no overall limit in commons-pool), 100 ms
	 * wait, an eviction run every 10 000 ms, and eviction after 600 000 ms idle. A non-numeric
	 * property fails static initialization, and the class then cannot load.
	 */
	private static final int maxActive = Integer.parseInt(
		System.getProperty(
			decodeChars(stringToChars("")),
			Integer.toString(4)));

	private static final int maxIdle = Integer.parseInt(
		System.getProperty(
			decodeChars(stringToChars("")),
			Integer.toString(1)));

	private static final int maxTotal = Integer.parseInt(
		System.getProperty(
			decodeChars(stringToChars("")),
			Integer.toString(-1)));

	private static final long maxWait = Long.parseLong(
		System.getProperty(
			decodeChars(stringToChars("")),
			Long.toString(100)));

	private static final long timeBetweenEvictionRunsMillis = Long.parseLong(
		System.getProperty(
			decodeChars(stringToChars("")),
			Long.toString(10*1000)));

	private static final long minEvictableIdleTimeMillis = Long.parseLong(
		System.getProperty(
			decodeChars(stringToChars("")),
			Long.toString(10*60*1000)));

	private static final int minIdle = Integer.parseInt(
		System.getProperty(
			decodeChars(stringToChars("")),
			Integer.toString(0)));

	private static final int pollIntervalMillis = Integer.parseInt(
			System.getProperty(
				decodeChars(stringToChars("")),
				Integer.toString(500)));

	private static Adsap2SessionFactory factory = null;

	private static HashMap keysByClient = new HashMap(); 
	private static HashMap clearedKeys = new HashMap(); 

	private static Adsap2ConnectionPool instance = new Adsap2ConnectionPool();

	private Adsap2ConnectionPool() {
		factory = new Adsap2SessionFactory(null);
		
		setFactory(factory);
		setMaxActive(maxActive);
		setMaxIdle(maxIdle);
		setMaxTotal(maxTotal);
		
		setMaxWait(maxWait);
		
		// With testing on borrow, return and idle, the pool validates sessions through the factory
		// at each of these points. When exhausted, borrowers block for up to maxWait ms.
		setTestOnBorrow(true);
		setTestOnReturn(true);
		setTestWhileIdle(true);

		setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
		setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);

		setWhenExhaustedAction(WHEN_EXHAUSTED_BLOCK);
	}

	public static Adsap2ConnectionPool getInstance() {
		return instance;
	}

	/**
	 * If session creation throws either an Exception or an Error, returnObject(key, null) releases
	 * the borrowed slot so it does not stay counted as active, and the original throwable is
	 * rethrown.
	 */
	@Override
	public Object borrowObject(Object key) throws UnknownHostException, IOException, ExceptionRequestFailed, Exception {
		Object clientOrException = super.borrowObject(key);

		if (clientOrException instanceof Adsap2Key) {
			try {
				clientOrException = factory.createSession((Adsap2Key) clientOrException);
			} catch(Exception e) {
				returnObject(key, null);
	
				throw e;
			} catch(Error e) {
				returnObject(key, null);

				throw e;
			}
		}

		return clientOrException;
	}

	public static void addObserver(Observer observer) {
		factory.addObserver(observer);
	}

	public static void deleteObserver(Observer observer) {
		factory.deleteObserver(observer);
	}

	/**
	 * Iterates under the keysByClient lock and compares each key's address to clientAddress with
	 * String.equals. Matching clients are put into clearedKeys, which is not locked here.
	 */
	public static void clearByAddress(String clientAddress) {
		boolean oneKey = Adsap2Message.breakAfterFirst;

		synchronized(keysByClient) {
			//record every client whose key has the given address as cleared
			for (Iterator ii = keysByClient.entrySet().iterator(); ii.hasNext();) {
				Map.Entry entry = (Map.Entry) ii.next();

				Adsap2Client client = (Adsap2Client) entry.getKey();
				Adsap2Key key = (Adsap2Key) entry.getValue();

				if (key.getAddress().equals(clientAddress)) {
					clearedKeys.put(client, key);
				}

				if (oneKey) {
					break;
				}
			}
		}
	}

	/**
	 * Both getters return the shared maps themselves, not copies.
	 */
	static HashMap getKeysByClient() {
		return keysByClient;
	}

	static HashMap getClearedKeys() {
		return clearedKeys;
	}


	/**
	 * Uses the same scheme as Adsap2Client: a lone character is XORed with 0x33, and decodeChars
	 * XORs by index mod 5 with its own five constants.
	 */
	private static char[] stringToChars(String str) {
		char chars[] = str.toCharArray();
	
		if (chars.length == 1) {
			chars[0] ^= 0x33;
		}
	
		return chars;
	}
		
	private static String decodeChars(char chars[]) {
		for (int i = 0, length = chars.length; i < length; i++) {
			switch(i % 5) {
			case 0:
				chars[i] ^= '!';
				break;

			case 1:
				chars[i] ^= '9';
				break;

			case 2:
				chars[i] ^= '=';
				break;

			case 3:
				chars[i] ^= '9';
				break;

			default:
				chars[i] ^= '3';
				break;
			}
		}
	
		return new String(chars).intern();
	}

}
