/*
 * Maps numeric status codes to message text. Codes 0 to 6 follow the standard SNMP error-status
 * values, 256 to 271 are ASMP protocol errors, and 4096 and 4097 lie outside both ranges;
 * AsmpSnmpHelper reports REQUEST_TIMEOUT itself when a request fails. The message table is built
 * once at class load by passing each literal through decodeChars and then decodeString.
 * getErrorStatusMessage then picks an entry using a fixed index for each code, and those indices
 * are not in code order.
 */
package com.valtarex.protocols.asmp;

/**
 * This class encapsulates constants and methods dealing with ASMP and SNMP error codes.
 */
public class AsmpErrorStatus
{
    /**
     * Holds 26 entries, and the switch below reads each index from 0 to 25 exactly once. Adding a
     * code therefore means adding an entry and a case together, and reordering the array would
     * change which text every code returns.
     */
    private static final String[] messages = new String[] { decodeString( decodeChars( "" ) ),
            decodeString( decodeChars( "" ) ),
            decodeString( decodeChars( "" ) ),
            decodeString( decodeChars( "" ) ),
            decodeString( decodeChars( "" ) ),
            decodeString( decodeChars( "" ) ),
            decodeString( decodeChars( "" ) ),
            decodeString( decodeChars( "" ) ),
            decodeString( decodeChars( "" ) ),
            decodeString( decodeChars( "" ) ),
            decodeString( decodeChars( "" ) ),
            decodeString( decodeChars( "" ) ),
            decodeString( decodeChars( "" ) ),
            decodeString( decodeChars( "" ) ),
            decodeString( decodeChars( "" ) ),
            decodeString( decodeChars( "" ) ),
            decodeString( decodeChars( "" ) ),
            decodeString( decodeChars( "" ) ),
            decodeString( decodeChars( "" ) ),
            decodeString( decodeChars( "" ) ),
            decodeString( decodeChars( "" ) ),
            decodeString( decodeChars( "" ) ),
            decodeString( decodeChars( "" ) ),
            decodeString( decodeChars( "" ) ),
            decodeString( decodeChars( "" ) ),
            decodeString( decodeChars( "" ) ),
    };

    /**
     * Values 0 to 6 match the standard SNMP error-status field; AsmpSnmpResponse treats anything
     * other than NOERROR as an error.
     */
    public static final int NOERROR = 0;
    public static final int TOOBIG = 1;
    public static final int NOSUCHNAME = 2;
    public static final int BADVALUE = 3;
    public static final int READONLY = 4;
    public static final int GENERR = 5;
    public static final int NOACCESS = 6;
    /**
     * ASMP-specific codes start at 256, above the standard SNMP error-status values, so the two
     * ranges do not overlap.
     */
    public static final int INVALID_REQUEST = 256;
    public static final int APPLIANCE_ERROR = 257;
    public static final int OUT_OF_MEMORY = 258;
    public static final int UNKNOWN_USER_PASSWORD = 259;
    public static final int MAX_SESSIONS_ACTIVE= 260;
    public static final int NO_USER_LOGGED_IN= 261;
    public static final int FILE_ALREADY_OPEN_FOR_WRITE= 262;
    public static final int FILE_NOT_OPEN_FOR_WRITE= 263;
    public static final int FILE_ALREADY_OPEN_FOR_READ= 264;
    public static final int FILE_NOT_OPEN_FOR_READ= 265;
    public static final int FILE_NOT_OPEN= 266;
    public static final int FILE_NOT_FOUND= 267;
    public static final int LOCKED_USER= 268;
    public static final int USER_ACCESS_DENIED= 269;
    public static final int AUTH_SERVER_ERROR= 270;
    public static final int BAD_CA_CERT= 271;

    /**
     * Codes from 4096 sit apart from both ranges; AsmpSnmpHelper returns REQUEST_TIMEOUT when a
     * request throws ExceptionRequestFailed.
     */
    public static final int REQUEST_TIMEOUT = 4096;
    public static final int BAD_REPLY = 4097;

    /**
     * Translate an SNMP or ASMP error code into a string.
     *
     * @param status error code
     * @return string representation of the error code
     */
    public static String getErrorStatusMessage( int status )
    {
        // Indices do not follow code order: NOERROR (0) reads messages[11] and TOOBIG (1) reads
        // messages[5], so the array order must stay aligned with these cases.
        switch( status )
        {
            case( NOERROR ):
                return messages[11];

            case( TOOBIG ):
                return messages[5];

            case( NOSUCHNAME ):
                return messages[19];

            case( BADVALUE ):
                return messages[21];

            case( READONLY ):
                return messages[24];

            case( GENERR ):
                return messages[16];

            case( NOACCESS ):
                return messages[14];

            case( INVALID_REQUEST ):
                return messages[4];

            case( APPLIANCE_ERROR ):
                return messages[0];

            case( OUT_OF_MEMORY ):
                return messages[25];

            case( UNKNOWN_USER_PASSWORD ):
                return messages[6];

            case( MAX_SESSIONS_ACTIVE ):
                return messages[7];

            case( NO_USER_LOGGED_IN ):
                return messages[10];

            case( FILE_ALREADY_OPEN_FOR_WRITE ):
                return messages[20];

            case( FILE_NOT_OPEN_FOR_WRITE ):
                return messages[17];

            case( FILE_ALREADY_OPEN_FOR_READ ):
                return messages[23];

            case( FILE_NOT_OPEN_FOR_READ ):
                return messages[15];

            case( FILE_NOT_OPEN ):
                return messages[2];

            case( FILE_NOT_FOUND ):
                return messages[8];

            case( LOCKED_USER ):
                return messages[12];

            case( USER_ACCESS_DENIED ):
                return messages[9];

            case( AUTH_SERVER_ERROR ):
                return messages[13];

            case( BAD_CA_CERT ):
                return messages[1];

            case( REQUEST_TIMEOUT ):
                return messages[18];  // REQUEST_TIMEOUT

            case ( BAD_REPLY ):
                return messages[22];  // BAD_REPLY

            // Any unlisted code, such as 7 or 300, falls back to messages[3] rather than throwing,
            // so every call returns a String from the table.
            default:
                return messages[3];
        }
    }

    /**
     * For a one-character input, XORs that char with 't' first; decodeString then XORs it again
     * with 'k', the key for index 0, so a single char ends up XORed with both. Longer or empty
     * inputs pass through untouched, and the array from toCharArray is what decodeString edits.
     */
    private static char[] decodeChars( String s )
    {
        char[] result = s.toCharArray();
        if( result.length == 1 )
        {
            result[0] ^= 't';
        }
        return result;
    }

    /**
     * XORs each char with a key picked by i % 5; for example, index 7 gives 7 % 5 = 2 and key '0'.
     * The passed array is overwritten in place, and the result is interned so equal texts share
     * one String instance.
     */
    private static String decodeString( char[] value )
    {
        char[] result = value;
        int tmpMax = result.length;
        // xor each char with a key repeating every 5 chars
        for( int i = 0; i < tmpMax; ++i )
        {
            int key;
            switch( i % 5 )
            {
            case 0:
                key = 'k';
                break;
            case 1:
                key = '(';
                break;
            case 2:
                key = '0';
                break;
            case 3:
                key = 'J';                
                break;
            default:
                key = 't';
                break;
            }
            result[i] = (char) ( result[i] ^ key );
        }
        return new String( result ).intern();
    }
    
}
