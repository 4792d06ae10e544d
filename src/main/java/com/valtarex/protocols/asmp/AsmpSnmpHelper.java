/*
 * Runs SNMP get, get-next and set operations over a ThreadAsmpSession. Each public overload either
 * takes a VarBindList or wraps a single VarBind in a new list, then reaches sendRequest with a
 * request type. sendRequest builds an SnmpRequest, hands it to the session and wraps the status,
 * returned varbinds and error index in an AsmpSnmpResponse. A failed request is logged and
 * reported as REQUEST_TIMEOUT instead of being thrown.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.snmp.SnmpRequest;
import com.valtarex.protocols.snmp.VarBind;
import com.valtarex.protocols.snmp.VarBindList;

public class AsmpSnmpHelper
{
    /**
     * Two log strings built with the same XOR transform as the other message tables, used only
     * when a request fails.
     */
    private final static String[] messages = new String[] { decodeString( decodeChars( "" ) ),
            decodeString( decodeChars( "" ) ),
    };

    /**
     * Only static methods are offered; the private constructor blocks instantiation.
     */
    private AsmpSnmpHelper()
    {
    }

    // construct the request packet
    public static AsmpSnmpResponse get( VarBindList varBindList, ThreadAsmpSession session )
    {
        // 160 is 0xA0, the SNMP GetRequest PDU tag; getNext uses 161 (0xA1, GetNextRequest) and
        // set uses 163 (0xA3, SetRequest).
        return sendRequest( varBindList, session, 160 );
    }

    // do a single varbind
    public static AsmpSnmpResponse get( VarBind varBind, ThreadAsmpSession session )
    {
        VarBindList varBindList = new VarBindList();

        //Add the varbind to the list
        varBindList.addVarBind( varBind );

        return get( varBindList, session );
    }

    public static AsmpSnmpResponse getNext( VarBindList varBindList, ThreadAsmpSession session )
    {
        return sendRequest( varBindList, session, 161 );
    }

    public static AsmpSnmpResponse getNext( VarBind varBind, ThreadAsmpSession session )
    {
        VarBindList varBindList = new VarBindList();

        // Add the varbind to the list
        varBindList.addVarBind( varBind );

        return getNext( varBindList, session );
    }

    public static AsmpSnmpResponse set( VarBindList varBindList, ThreadAsmpSession session )
    {
        return sendRequest( varBindList, session, 163 );
    }

    /**
     * Calls sendRequest directly with the same type 163 as set(VarBindList), so both overloads
     * send the same kind of request.
     */
    public static AsmpSnmpResponse set( VarBind varBind, ThreadAsmpSession session )
    {
        VarBindList varBindList = new VarBindList();

        //Add the varbind to the list
        varBindList.addVarBind( varBind );

        // Send the request
        return sendRequest( varBindList, session, 163 );
    }

    private static AsmpSnmpResponse sendRequest( VarBindList varBindList, ThreadAsmpSession session, int requestType )
    {
        SnmpRequest request = null;
        int status = 0;
        try
        {
            // Send the request
            // no need to use either the hosts nor the community fields
            request = new SnmpRequest( varBindList, null, null, requestType, 0, 0 );
            // The session returns the error status; the varbinds and error index are read back
            // afterwards from the same request object.
            status = session.snmpRequest( request );

            VarBindList results = null;
            // Without a response the result list stays null, so callers must handle a null varbind
            // list even when a status is present.
            if ( request.isResponseAvailable() )
                results = request.getVarBindList();

            return new AsmpSnmpResponse( results, status, request.getErrorIndex() );
        }
        catch( ExceptionRequestFailed ex )
        {
            // Only ExceptionRequestFailed is handled here. It is logged with the two table
            // strings, and control falls through to the timeout response; other exceptions reach
            // the caller.
            Trace.logError( messages[1], messages[0], ex );
        }
        // on failure report a request timeout
        return new AsmpSnmpResponse( null, AsmpErrorStatus.REQUEST_TIMEOUT, request.getErrorIndex() );

    }

    private static char[] decodeChars( String s )
    {
        char[] result = s.toCharArray();

        if( result.length == 1 )
        {
            result[0] ^= '\u001c';
        }

        return result;
    }

    /**
     * Applies the five-step XOR key cycle in place on the given array, then interns the resulting
     * string.
     */
    private static String decodeString( char[] value )
    {
        char[] result = value;
        // xor each char with a key repeating every 5 chars
        for( int i = 0; i < result.length; ++i )
        {
            int key;
            switch( i % 5 )
            {
            case 0:
                key = '.';
                break;
            case 1:
                key = '2';
                break;
            case 2:
                key = 'g';
                break;
            case 3:
                key = '@';
                break;
            default:
                key = '\u001c';
                break;
            }
            result[i] = (char) ( result[i] ^ key );
        }
        return new String( result ).intern();
    }
}
