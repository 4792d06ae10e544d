/*
 * Adapts Adsap2Client connections to a commons-pool keyed pool. makeObject returns the key as a
 * placeholder, and real clients come from createSession, which connects, establishes the session
 * and records the client in the pool's keysByClient map. validateObject rejects clients whose
 * session has ended or that appear in the cleared map, and it tells observers. destroyObject drops
 * both map entries and stops the session. Both maps are guarded by the keysByClient map's lock.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * Keyed pool factory for the Adsap2Client instances of the Adsap2ConnectionPool.
 * The pool holds the Adsap2Key itself until a client is created for it.
 * Observers are told of each client found dead or cleared.
 */
class Adsap2SessionFactory extends Observable implements KeyedPoolableObjectFactory
{
    /**
     * @param observer an observer to register at once, may be null
     */
    Adsap2SessionFactory(Observer observer)
    {
        super();
        // Registering the observer here saves the caller a separate addObserver call; null means
        // no observer.
        if(observer != null)
            addObserver(observer);
    }

    /**
     * Returns the key itself as the pooled object.
     */
    public Object makeObject(Object key)
    {
        // Objects that are not yet clients, such as this key, pass validateObject, and
        // destroyObject ignores them.
        return key;
    }

    /**
     * Creates a client for the key and establishes its session.
     */
    public Adsap2Client createSession(Adsap2Key key)
        throws UnknownHostException, IOException, ExceptionRequestFailed
    {
        Trace.logInfo("Adsap2SessionFactory.createSession", "connecting to " + key.getAddress());
        Adsap2Client client = new Adsap2Client(
                InetAddress.getByName(key.getAddress()),
                key.getPrivateKey(),
                key.getClientCertificateChain(),
                key.getTrustedCertificateChain());
        // The client is recorded only after its session is established, so a failed connect leaves
        // no map entry.
        client.establishSession();
        synchronized(Adsap2ConnectionPool.getKeysByClient())
        {
            Adsap2ConnectionPool.getKeysByClient().put(client, key);
        }
        return client;
    }

    /**
     * Stops the session of a pooled client and forgets it.
     */
    public void destroyObject(Object key, Object obj)
    {
        if(obj instanceof Adsap2Client)
        {
            Adsap2Client client = (Adsap2Client)obj;
            synchronized(Adsap2ConnectionPool.getKeysByClient())
            {
                Adsap2ConnectionPool.getKeysByClient().remove(client);
                Adsap2ConnectionPool.getClearedKeys().remove(client);
            }
            try
            {
                client.stopSession();
            }
            catch(Exception e)
            {
                Trace.logError("Adsap2SessionFactory.destroyObject", "cannot stop session", e);
            }
        }
    }

    /**
     * A client is valid while its session is active and its address has not been cleared.
     */
    public boolean validateObject(Object key, Object obj)
    {
        // Any non-null placeholder counts as valid; only clients are checked further.
        if(!(obj instanceof Adsap2Client))
            return obj != null;
        Adsap2Client client = (Adsap2Client)obj;
        boolean cleared;
        synchronized(Adsap2ConnectionPool.getKeysByClient())
        {
            cleared = Adsap2ConnectionPool.getClearedKeys().containsKey(client);
        }
        if(cleared || !client.isSessionActive())
        {
            Trace.logInfo("Adsap2SessionFactory.validateObject", "session no longer usable");
            // Observers receive the rejected client itself as the argument.
            notifyObservers(client);
            return false;
        }
        return true;
    }

    public void activateObject(Object key, Object obj)
    {
    }

    public void passivateObject(Object key, Object obj)
    {
    }

    @Override
    public void notifyObservers(Object arg)
    {
        // Observable only notifies when its changed flag is set, and the superclass call clears
        // the flag afterwards, so every call here reaches the observers.
        setChanged();
        super.notifyObservers(arg);
    }
}
