package com.valtarex.protocols.asmp;

/**
 * Connection message codes and their messages.
 */
public class AsmpMessageCode
{
    private static final String[] messages = new String[] { decodeString( decodeChars( "" ) ),
            decodeString( decodeChars( "" ) ),
            decodeString( decodeChars( "" ) ),
    };

    public static final int CONNECTION_REJECT = 1;
    public static final int CONNECTION_REBOOT = 2;

    /**
     * Translate a message code into a string.
     *
     * @param code message code
     * @return string representation of the message code
     */
    public static String getErrorStatusMessage( int code )
    {
        switch( code )
        {
            case( CONNECTION_REJECT ):
                return messages[0];
            
            case( CONNECTION_REBOOT ):
                return messages[1];

            default:
                return messages[2];
        }
    }

    private static char[] decodeChars( String s )
    {
        char[] result = s.toCharArray();
        if( result.length == 1 )
        {
            result[0] ^= '\u001a';
        }
        return result;
    }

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
                key = '|';
                break;
            case 1:
                key = '\n';
                break;
            case 2:
                key = '\u0005';
                break;
            case 3:
                key = '\u0003';                
                break;
            default:
                key = '\u001a';
                break;
            }
            result[i] = (char) ( result[i] ^ key );
        }
        return new String( result ).intern();
    }
}
