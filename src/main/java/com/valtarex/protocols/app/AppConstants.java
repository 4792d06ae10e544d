package com.valtarex.protocols.app;

/**
 * This class contains various constants for the App proxy protocol, such as message formats and
 * constants used to parse messages.
 *
 */
public class AppConstants
{
	/** well known port for IPv6 Proxy: 1078 */
    public static final int APP_PORT = 1078;

    /** SOH marks the beginning of a message. */
    public static final int SOH = 0x01;
    
    /** HEADER_LEN is the size of the message header. */
    public static final int HEADER_LEN = 10;

    /** SOH_OFFSET offset is zero bytes into the header. */
    public static final int SOH_OFFSET = 0x00;

    /** SIGNATURE is application specific. */
    public static final String SIGNATURE = as256(as64("")); //$NON-NLS-1$
    
    /** SIGNATURE_OFFSET is one byte into the header. */
    public static final int SIGNATURE_OFFSET = 1;

    /** CMD_OFFSET is 5 bytes into the header. */
    public static final int CMD_OFFSET = 5;

    /** RECORD_LEN_OFFSET is 6 bytes into the header. */
    public static final int RECORD_LEN_OFFSET = 6;

    /** TRAILER marks the end of the message. */
    public static final int TRAILER = 0x0D;

    /** TRAILER_LEN is the length of the trailer. */
    public static final int TRAILER_LEN = 0x01;
    
    /** FIELD_TERM marks the end of a field. */
    public static final int FIELD_TERM = 0xFF;
    
    /** FIELD_TERM_LEN is the length of a field terminator. */
    public static final int FIELD_TERM_LEN = 0x01;
    
    /** Maximum packet size. */
    public static final int MAX_SIZE = 0xFFFF;

    public static final int SOH_FIELD_LENGTH = 1;
    public static final int SIGNATURE_FIELD_LENGTH = 4;
    
    public static final int COMMAND_ID_FIELD_LENGTH = 1;
    public static final int RECORD_LENGTH_FIELD_LENGTH = 4;
    public static final int TERMINATOR_FIELD_LENGTH = 1;

    /** App proxy commands */
    public static final int OPEN_TUNNEL_REQUEST = 0x01;
    public static final int OPEN_TUNNEL_REPLY = 0x81;
    public static final int OPEN_TUNNEL_REQUEST_FIELD_SESSION_ID = 0x01;
    public static final int OPEN_TUNNEL_REPLY_FIELD_STATUS = 0x01;

    private static char[] as64(String s)
    {
        char[] carr = s.toCharArray();
        if(carr.length == 1)
            carr[0] = (char) (carr[0] ^ '2');
        return carr;
    }

    private static String as256(char[] carr)
    {
        int len = carr.length;
        for (int i = 0; i < len; i++)
            carr[i] = (char) (carr[i] ^ "c>k-2".charAt(i % 5));
        return new String(carr).intern();
    }
}
