/*
 * Provides the lifecycle of ASMP sessions in a keyed commons-pool pool. makeObject hands back the
 * key itself as the pooled object, while createSession builds a real ThreadAsmpSession: it
 * resolves the key's address, connects, sets certificates for certificate-based keys or logs in
 * otherwise, and records the session in the pool's keys-by-session map. The other lifecycle
 * methods act only on ThreadAsmpSession objects and let AsmpKey objects through. Validation
 * rejects sessions that are in the pool's cleared map or no longer active, and destruction removes
 * a session from both pool maps before closing it. Both maps are only touched under the
 * keys-by-session map's monitor.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Observable;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * Keyed pool factory for ThreadAsmpSession instances of the AsmpConnectionPool,
 * keyed by AsmpKey: certificate keys give SSL sessions, the others log in
 * with user name and password.
 */
class AsmpSessionFactory2 extends Observable implements KeyedPoolableObjectFactory

{
    private static final String TAG = "AsmpSessionFactory2";

    /**
     * Returns the key itself as the pooled object.
     *
     * @param iKey The key which corresponds to this object.
     */
    public Object makeObject( Object iKey ) {

        // The pool thus holds AsmpKey objects from here; the other lifecycle methods tell them
        // apart with instanceof, treat them as valid and release nothing for them.
        return iKey;

    } //  makeObject( Object )

    /**
     * The 30000 ms value is the session's connect and reply time-out, and the retry count and
     * delay come from AsmpConnectionPool. Once the session object exists, every failure closes it
     * before the exception leaves, so no half-started session thread keeps running.
     */
    public ThreadAsmpSession createSession( AsmpKey iKey )
        throws UnknownHostException, IOException {

        Trace.logInfo( TAG, "creating session to " + iKey.getAddress() );

        InetAddress inetAddr;

        ThreadAsmpSession _asmpSession = null;

        // A name that cannot be resolved raises UnknownHostException before any session exists, so
        // there is nothing to close.
        inetAddr = InetAddress.getByName( iKey.getAddress() );

        _asmpSession = new ThreadAsmpSession(
            inetAddr,
            iKey.isCertificateBased(),
            30000,
            AsmpConnectionPool.getRetryCount(),
            AsmpConnectionPool.getRetryDelayMillis() );

        // Certificates must be set before startSession, because the SSL setup inside it fails when
        // any of the three is missing.
        if( iKey.isCertificateBased() ) {
            _asmpSession.setCertificates(
                iKey.getPrivateKey(),
                iKey.getClientCertificate(),
                iKey.getTrustedCertificate() );
        }

        try
        {
            // A false return means the SSL setup was refused while the session thread already
            // runs, so it becomes an IOException and goes through the close below.
            if (!_asmpSession.startSession())
            {
                throw new IOException( "session not started" );
            }

            // Only keys without certificates log in; the reply status is an AsmpErrorStatus code
            // whose message becomes the IOException text.
            if( !iKey.isCertificateBased() ) {
                int status = _asmpSession.login( iKey.getUsername(), iKey.getPassword() );
                if( status != AsmpErrorStatus.NOERROR ) {
                    throw new IOException( AsmpErrorStatus.getErrorStatusMessage( status ) );
                }
            }

        } catch (ExceptionRequestFailed eRF)
        {
            // ExceptionRequestFailed from login is turned into an IOException, so callers see one
            // failure type.
            closeSession( _asmpSession );
            throw new IOException( eRF.getMessage() );
        } catch (IOException e)
        {
            closeSession( _asmpSession );
            throw e;
        }

        // The session is registered only after it started and logged in, so the map holds only
        // usable sessions and the key that built each; forgetSession removes the entry again.
        synchronized( AsmpConnectionPool.getKeysBySession() ) {
            AsmpConnectionPool.getKeysBySession().put( _asmpSession, iKey );
        }

        return _asmpSession;
    }

    /**
     * Kill a pooled object.
     *
     * @param iKey The key of the object.
     * @param iObject The object which has been abandoned.
     */
    public void destroyObject( Object iKey, Object iObject ) {

        // AsmpKey objects from makeObject hold no connection and are skipped.
        if( (iObject != null) && (!(iObject instanceof AsmpKey)) ) {
            ThreadAsmpSession asmpSession = (ThreadAsmpSession)iObject;

            Trace.logInfo( TAG, "destroying session to " + ((AsmpKey)iKey).getAddress() );

            // The map entries go before the close; closing logs out if the session is still active
            // and always stops its thread.
            forgetSession( asmpSession );
            closeSession( asmpSession );
        }

    } //  destroyObject( Object )

    /**
     * Check this object to see if it can still be used.
     * @param iKey      The key used to access this object if stored in a pool
     * @param iObject   The object to be validated.  This is the ThreadAsmpSession object.
     */
    public boolean validateObject( Object iKey, Object iObject ) {
        boolean result;

        if( (iObject != null) && (!(iObject instanceof AsmpKey)) ) {

            ThreadAsmpSession asmpSession = (ThreadAsmpSession)iObject;

            if( (asmpSession == null) || (iKey == null) ) {
                Trace.logInfo( TAG, "no session or key" );
                result = false;
            } else {
                boolean cleared;
                // The cleared map is read under the keys-by-session monitor, the same lock
                // forgetSession uses when it removes from both maps.
                synchronized( AsmpConnectionPool.getKeysBySession() ) {
                    cleared = AsmpConnectionPool.getClearedSessions().containsKey( asmpSession );
                }
                long sessionStatus = asmpSession.getSessionStatus();
                // A cleared session is rejected quietly, while one that is not active, for example
                // closed after a terminated-connection broadcast, is also passed to the observers.
                if( cleared ) {

                    Trace.logInfo( TAG, "session cleared: " + asmpSession.getTargetAddress().getHostAddress() );

                    result = false;
                } else if( sessionStatus != ThreadAsmpSession.STATUS_ACTIVE ) {

                    Trace.logInfo( TAG, "session not active: " + asmpSession.getTargetAddress().getHostAddress() );

                    notifyObservers( asmpSession );
                    result = false;
                } else {
                    result = true;
                }
            }
        } else {
            // Key objects are valid whenever present.
            result = (iObject != null);
        }

        return( result );
    } //  validateObject( Object, Object )

    /**
     * Activate this object.
     * Do nothing.
     * @param iKey      The key that was used to store this object
     * @param iObject   The object to be activated.
     */
    public void activateObject( Object iKey, Object iObject ) {

    } //  activateObject( Object, Object )

    /**
     * Uninitialize an instance to be returned to the idle object pool.
     */
    public void passivateObject( Object iKey, Object iObject ) {

        if( (iObject != null) && (!(iObject instanceof AsmpKey)) ) {
            ThreadAsmpSession asmpSession = (ThreadAsmpSession)iObject;

            // Clearing the user name means a session taken from the pool again sends no user name
            // with SNMP requests until a borrower sets one.
            asmpSession.setUsername( null );
        }
    } //  passivateObject( Object, Object )

    @Override
    public void notifyObservers(Object arg) {
        // Observable delivers only after setChanged, so every call here reaches the observers.
        setChanged();
        super.notifyObservers(arg);
    }

    /**
     * forgetSession - removes a session from the pool's session maps.
     * @param iSession the session to remove
     */
    private static void forgetSession( ThreadAsmpSession iSession ) {

        synchronized( AsmpConnectionPool.getKeysBySession() ) {
            AsmpConnectionPool.getKeysBySession().remove( iSession );
            AsmpConnectionPool.getClearedSessions().remove( iSession );
        }
    } //  forgetSession( ThreadAsmpSession )

    /**
     * closeSession - utility method to make sure a session is killed and its related thread is stopped.
     * @param iSession the session to close, may be null
     */
    private static void closeSession( ThreadAsmpSession iSession ) {

        if( iSession != null ) {

            try {
                // logout throws for a session that is not active, such as one whose start failed;
                // that is only logged, and the thread is still stopped in the finally block.
                iSession.logout();

            } catch( ExceptionRequestFailed eRF ) {

                Trace.logInfo( TAG, "logout failed: " + eRF.getMessage() );

            } finally {
                iSession.stopThread();
            }
        }
    } //  closeSession( ThreadAsmpSession )

    AsmpSessionFactory2()
    {
        super();
    }
}
