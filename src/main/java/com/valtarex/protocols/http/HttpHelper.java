package com.valtarex.protocols.http;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Helper class for one off tasks related to http(s) interaction.
 */
public class HttpHelper
{
    /**
     * httpPing - open a connection to the URL given.  Any IOException, including one
     * raised while building or opening the URL, makes the ping fail.
     *
     * @param iUrl      The URL to be tested.
     */
    public static boolean httpPing( String iUrl )
    {
        //create the URL
        String urlStr = strings[ 4 ] + iUrl;

        try {
            URL url = new URL( urlStr );

            // open the connection
            URLConnection connection = url.openConnection();

            if( connection instanceof HttpURLConnection )
            {
                HttpURLConnection httpConnection = (HttpURLConnection)connection;

                //attempt to connect
                httpConnection.connect();

                // if we get here, connect was OK.  Disconnect and we're done.
                httpConnection.disconnect();

                if( verbosePing && Trace.isTraceEnabled() ) {
                    Trace.logInfo( strings[ 3 ],
                        strings[ 5 ] + urlStr );
                }
                return true;
            }

            // not an http connection: flag an error
            if( Trace.isTraceEnabled() ) {
                Trace.logError( strings[ 3 ],
                    strings[ 5 ] + urlStr );
            }
            return false;
        } catch( IOException e )
        {
            if( Trace.isTraceEnabled() )
            {
                Trace.logInfo( strings[ 0 ],
                    strings[ 2 ] + urlStr +
                    strings[ 1 ] + e.toString() );
            }
            return false;
        }

    } //  httpPing( String )


    private static char[] toXorChars( String iStr ) {

        char[] chars = iStr.toCharArray();

        if( chars.length == 1 ) {
            char key = 0x53;
            chars[ 0 ] ^= key;
        }
        return( chars );

    } //  toXorChars( String )

    private static String decode( char[] iChars ) {

        int key3 = 3;
        int key2 = 92;
        int key1 = 63;
        int key0 = 35;

        int mod;
        for( int i = 0, n = iChars.length; n > i; i++ ) {

            int key;
            mod = (i % 5);

            switch( mod ) {
                case 0: key = key0; break;
                case 1: key = key1; break;
                case 2: key = key2; break;
                case 3: key = key3; break;
                default: key = 0x53; break;
            }

            iChars[ i ] ^= key;
        }

        return( new String( iChars ).intern() );

    } //  decode( char[] )

    private static final String[] strings = new String[] {
    	decode(toXorChars("")),
    	decode(toXorChars("")),
    	decode(toXorChars("")),
    	decode(toXorChars("")),
    	decode(toXorChars("")),
    	decode(toXorChars("")),
    };

    private HttpHelper()
    {
        super();
    }

    public static boolean verbosePing = false;
}
