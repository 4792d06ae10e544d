package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Observable;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * Keyed pool factory for ThreadAsmpSession instances.
 */
class AsmpSessionFactory extends Observable implements KeyedPoolableObjectFactory

{
    /**
     * Returns the key itself as the pooled object.
     *
     * @param iKey The key which corresponds to this object.
     */
    public Object makeObject( Object iKey ) {

        return iKey;

    } //  makeObject( Object )

    public ThreadAsmpSession createSession( String iHost )
        throws UnknownHostException, IOException {

        Trace.logInfo( strings[ 5 ], strings[ 6 ] + iHost + "" );

        InetAddress inetAddr;

        ThreadAsmpSession _asmpSession = null;

        inetAddr = InetAddress.getByName( iHost );

        _asmpSession = new ThreadAsmpSession(
            inetAddr,
            false,
            30000,
            AnonymousAsmpConnectionPool.getRetryCount(),
            AnonymousAsmpConnectionPool.getRetryDelayMillis() );

        try
        {
            if (!_asmpSession.startSession())
            {
                throw new IOException( strings[ 4 ] );
            }

        } catch (IOException e)
        {
            closeSession( _asmpSession );
            throw e;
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

        if( (iObject != null) && (!(iObject instanceof String)) ) {
            ThreadAsmpSession asmpSession = (ThreadAsmpSession)iObject;

            Trace.logInfo(strings[3], strings[2] +  (String)iKey + "" );

            closeSession(asmpSession);
        }

    } //  destroyObject( Object )

    /**
     * Check this object to see if it can still be used.
     * @param iKey      The key used to access this object if stored in a pool
     * @param iObject   The object to be validated.  This is the ThreadAsmpSession object.
     */
    public boolean validateObject( Object iKey, Object iObject ) {
        boolean result;

        if( (iObject != null) && (!(iObject instanceof String)) ) {

            ThreadAsmpSession asmpSession = (ThreadAsmpSession)iObject;

            if( (asmpSession == null) || (iKey == null) ) {
                Trace.logInfo( strings[ 10 ], strings[ 8 ] );
                result = false;
            } else {
                long sessionStatus = asmpSession.getSessionStatus();
                if( sessionStatus != ThreadAsmpSession.STATUS_ACTIVE ) {

                    Trace.logInfo( strings[ 9 ], strings[ 7 ] + asmpSession.getTargetAddress().getHostAddress() + "" );

                    notifyObservers( asmpSession );
                    result = false;
                } else {
                    result = true;
                }
            }
        } else {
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

        if( (iObject != null) && (!(iObject instanceof String)) ) {
            ThreadAsmpSession asmpSession = (ThreadAsmpSession)iObject;

            asmpSession.setUsername( null );
        }
    } //  passivateObject( Object, Object )

    @Override
    public void notifyObservers(Object arg) {
        setChanged();
        super.notifyObservers(arg);
    }

    /**
     * closeSession - utility method to make sure a session is killed and its related thread is stopped.
     * @param iSession the session to close, may be null
     */
    private static void closeSession( ThreadAsmpSession iSession ) {

        if( iSession != null ) {

            try {
                iSession.logout();

            } catch( ExceptionRequestFailed eRF ) {

                Trace.logInfo(strings[0], strings[1]);

            } finally {
                iSession.stopThread();
            }
        }
    } //  closeSession( ThreadAsmpSession )

    private static final String[] strings = new String[] {
    	decode(toXorChars("")),
    	decode(toXorChars("")),
    	decode(toXorChars("")),
    	decode(toXorChars("")),
    	decode(toXorChars("")),
    	decode(toXorChars("")),
    	decode(toXorChars("")),
    	decode(toXorChars("")),
    	decode(toXorChars("")),
    	decode(toXorChars("")),
    	decode(toXorChars("")),
    };

    private static char[] toXorChars( String iStr ) {

        char[] chars = iStr.toCharArray();

        if( chars.length == 1 ) {
            char key = 0x07;
            chars[ 0 ] ^= key;
        }
        return( chars );

    } //  toXorChars( String )

    private static String decode( char[] iChars ) {

        int key4 = 7;
        int key2 = 99;
        int key1 = 68;
        int key3 = 108;
        int key0 = 110;

        int mod;
        for( int i = 0, n = iChars.length; n > i; i++ ) {

            int key;
            mod = (i % 5);

            switch( mod ) {
                case 0: key = key0; break;
                case 1: key = key1; break;
                case 2: key = key2; break;
                case 3: key = key3; break;
                default: key = key4; break;
            }

            iChars[ i ] ^= key;
        }

        return( new String( iChars ).intern() );

    } //  decode( char[] )

    AsmpSessionFactory()
    {
        super();
    }
}
