/*
 * Holds the protocol constants used by the ASMP classes: the default port, a version string, and
 * the frame layout and its limits. It also defines the command codes with their reply codes, the
 * numbered fields each message carries, and the broadcast codes. Everything is static, and the
 * public constructor creates an object with no state. The version string is built at class load by
 * two private helpers that XOR characters.
 */
package com.valtarex.protocols.asmp;

public class Asmp {

    /**
     * Default TCP port for ASMP connections.
     */
    public static final int    ASMP_PORT                                         = 3211;
	/**
	 * Computed once during class initialization by the helpers below.
	 */
	public static final String ASMP_VERSION = xorToString(xorToChars(""));

	/** ***** TRANSMISSION FRAME ***** */
	public static final int SOH             = 1;
	/**
	 * SOH (1) opens a frame and TERMINATOR (13) closes it.
	 */
	public static final int TERMINATOR      = 13;

	/**
	 * 255 is the largest value of an unsigned byte. BROADCAST below has the same value but is a
	 * command code, not a field marker.
	 */
	public static final int FIELD_TERM      = 255;
	/**
	 * 0x40000 is 262144.
	 */
	public static final int MAX_SIZE        = 0x40000;
	/**
	 * 0xffff is 65535, the largest value that fits in the 2-byte sequence field.
	 */
	public static final int MAX_SEQUENCE    = 0xffff;

	/**
	 * The byte widths of the fixed frame fields. Summed, they take 1 + 4 + 2 + 1 + 4 + 1 = 13
	 * bytes besides the data. The 4-byte data length field can hold values well above MAX_SIZE.
	 */
	public static final int SOH_FIELD_LENGTH            = 1;
	public static final int SIGNATURE_FIELD_LENGTH      = 4;
	public static final int SEQUENCE_FIELD_LENGTH       = 2;
	public static final int COMMAND_ID_FIELD_LENGTH     = 1;
	public static final int DATA_LENGTH_FIELD_LENGTH    = 4;
	public static final int TERMINATOR_FIELD_LENGTH     = 1;

	/** ***** LOGIN Commands ***** */
	public static final int LOGIN_REQUEST                                         = 1;
	/**
	 * Each reply code here equals its request code plus 128 (0x80). For example, LOGIN_REQUEST 1
	 * gives LOGIN_REPLY 129, and SESSION_SETUP_REQUEST 48 gives 176, so the high bit separates
	 * replies from requests.
	 */
	public static final int LOGIN_REPLY                                           = 129;

	/**
	 * Field ids are numbered from 1 within each message, so the same number means different
	 * fields. For example, 1 is the username in LOGIN_REQUEST but the status in LOGIN_REPLY.
	 */
	public static final int LOGIN_REQUEST_FIELD_USERNAME                      = 1;
	public static final int LOGIN_REQUEST_FIELD_PASSWORD                      = 2;

	public static final int LOGIN_REPLY_FIELD_STATUS                          = 1;

	/** ***** LOGOUT Commands ***** */
	public static final int LOGOUT_REQUEST                                        = 2;
	public static final int LOGOUT_REPLY                                          = 130;

	public static final int LOGOUT_REPLY_FIELD_STATUS                         = 1;

	/** ***** SNMP get/set Commands ***** */
	public static final int SNMP_GET_REQUEST                                      = 16;
	public static final int SNMP_GET_REPLY                                        = 144;
	public static final int SNMP_GETNEXT_REQUEST                                  = 17;
	public static final int SNMP_GETNEXT_REPLY                                    = 145;
	public static final int SNMP_SET_REQUEST                                      = 18;
	public static final int SNMP_SET_REPLY                                        = 146;

	/**
	 * These field ids are shared by the SNMP get, get-next and set requests.
	 */
	public static final int SNMP_REQUEST_FIELD_VARBIND                        = 1;
	public static final int SNMP_REQUEST_FIELD_USERNAME                       = 2;

	/**
	 * The SNMP reply carries the error status and error index, then the varbind in field 3.
	 */
	public static final int SNMP_REPLY_FIELD_ERROR_STATUS                     = 1;
	public static final int SNMP_REPLY_FIELD_ERROR_INDEX                      = 2;
	public static final int SNMP_REPLY_FIELD_VARBIND                          = 3;

	/** ***** OPEN FILE FOR WRITE (upload) ***** */
	public static final int OPEN_WRITE_REQUEST                                = 32;
	public static final int OPEN_WRITE_REPLY                                  = 160;

	/**
	 * The upload open request carries name, size and type as fields 1 to 3.
	 */
	public static final int OPEN_WRITE_REQUEST_FIELD_FILENAME                 = 1;
	public static final int OPEN_WRITE_REQUEST_FIELD_FILE_SIZE                = 2;
	public static final int OPEN_WRITE_REQUEST_FIELD_FILE_TYPE                = 3;

	public static final int OPEN_WRITE_REPLY_FIELD_STATUS                     = 1;

	/** ***** WRITE BLOCK (upload) ***** */
	public static final int WRITE_REQUEST                                     = 33;
	public static final int WRITE_REPLY                                       = 161;

	/**
	 * A write request carries a block number and its data.
	 */
	public static final int WRITE_REQUEST_FIELD_BLOCK_NUMBER                  = 1;
	public static final int WRITE_REQUEST_FIELD_BLOCK_DATA                    = 2;

	public static final int WRITE_REPLY_FIELD_STATUS                          = 1;
	/**
	 * The write reply returns a status and a block number in field 2.
	 */
	public static final int WRITE_REPLY_FIELD_BLOCK_NUMBER                    = 2;

	/** ***** CLOSE FILE FOR WRITE (upload) ***** */
	public static final int CLOSE_WRITE_REQUEST                               = 34;
	public static final int CLOSE_WRITE_REPLY                                 = 162;

	public static final int CLOSE_WRITE_REPLY_FIELD_STATUS                    = 1;

	/** ***** OPEN FILE FOR READ (download) ***** */
	public static final int OPEN_READ_REQUEST                                 = 35;
	public static final int OPEN_READ_REPLY                                   = 163;

	public static final int OPEN_READ_REQUEST_FIELD_FILENAME                  = 1;

	public static final int OPEN_READ_REPLY_FIELD_STATUS                      = 1;
	/**
	 * The open-for-read reply carries the file size in field 2, after the status.
	 */
	public static final int OPEN_READ_REPLY_FIELD_FILE_SIZE                   = 2;

	/** ***** READ DATA (download) ***** */
	public static final int READ_REQUEST                                      = 36;
	public static final int READ_REPLY                                        = 164;

	public static final int READ_REQUEST_FIELD_BLOCK_NUMBER                   = 1;

	public static final int READ_REPLY_FIELD_STATUS                           = 1;
	public static final int READ_REPLY_FIELD_BLOCK_NUMBER                     = 2;
	/**
	 * The read reply carries the status, the block number and the block data as fields 1 to 3.
	 */
	public static final int READ_REPLY_FIELD_BLOCK_DATA                       = 3;

	/** ***** CLOSE FILE FOR READ (download) ***** */
	public static final int CLOSE_READ_REQUEST                                = 37;
	public static final int CLOSE_READ_REPLY                                  = 165;

	public static final int CLOSE_READ_REPLY_FIELD_STATUS                     = 1;

	/** ***** KEEP ALIVE ***** */
	public static final int KEEP_ALIVE_REQUEST                                = 38;
	public static final int KEEP_ALIVE_REPLY                                  = 166;

	/**
	 * A keep-alive request carries two fields, an interval and a timeout.
	 */
	public static final int KEEP_ALIVE_REQUEST_FIELD_INTERVAL                 = 1;
	public static final int KEEP_ALIVE_REQUEST_FIELD_TIMEOUT                  = 2;

	public static final int KEEP_ALIVE_REPLY_FIELD_STATUS                     = 1;

	/** ***** SESSION SETUP ***** */
	public static final int SESSION_SETUP_REQUEST                             = 48;
	public static final int SESSION_SETUP_REPLY                               = 176;

	public static final int SESSION_SETUP_REQUEST_FIELD_CONN_TYPE             = 1;

	public static final int SESSION_SETUP_REPLY_FIELD_STATUS                  = 1;
	
	/**
	 * These are the values for SESSION_SETUP_REQUEST_FIELD_CONN_TYPE.
	 */
	public static final int SESSION_SETUP_SSL_CONNECTION                      = 1;
	public static final int SESSION_SETUP_TCP_CONNECTION                      = 2;

	/** ***** VERSION MATCH ***** */
	public static final int VERSION_REQUEST                                   = 49;  //x'31'
	public static final int VERSION_REPLY                                     = 177; //x'B1'

	public static final int VERSION_REQUEST_FIELD_CLIENT_VERSION              = 1;

	public static final int VERSION_REPLY_FIELD_STATUS                        = 1;
	/**
	 * The version reply returns a status plus a second version in field 2.
	 */
	public static final int VERSION_REPLY_FIELD_MA_VERSION                    = 2;

	/** ***** BROADCAST ***** */
	public static final int BROADCAST                                         = 255;
	/**
	 * Field ids of the broadcast message. BROADCAST_TYPE_CONN_TERMINATED (1) is a value for
	 * BROADCAST_FIELD_TYPE.
	 */
	public static final int BROADCAST_FIELD_TYPE                              = 1;
	public static final int BROADCAST_FIELD_MESSAGE                           = 2;
	public static final int BROADCAST_FIELD_MESSAGE_CODE                      = 3;

	/** ***** BROADCAST TYPE CONSTANTS ***** */
	public static final int BROADCAST_TYPE_CONN_TERMINATED                    = 1;

	/**
	 * Holds no state; all members are static.
	 */
	public Asmp() {
		super();
	}
	/**
	 * Only a one-character input has that character XORed with 0x3a; other lengths pass through
	 * unchanged.
	 */
	private static char[] xorToChars(String s) {
	    char[] chars = s.toCharArray();
	    if (chars.length == 1) {
	        chars[0] ^= 0x3a;
	    }
	    return chars;
	}

	/**
	 * Each character is XORed with a key chosen by index mod 5 (0xe, 0x38, 0x7a, 0x3b, 0x3a); for
	 * example, index 5 wraps back to 0xe. The result is interned.
	 */
	private static String xorToString(char[] chars) {
	    for (int i = 0, length = chars.length; i < length; i++) {
	        char ch = chars[i];
	        switch (i % 5) {
	            case 0:
	                ch ^= 0xe;
	                break;
	            case 1:
	                ch ^= 0x38;
	                break;
	            case 2:
	                ch ^= 0x7a;
	                break;
	            case 3:
	                ch ^= 0x3b;
	                break;
	            default:
	                ch ^= 0x3a;
	                break;
	        }
	        chars[i] = ch;
	    }
	    return new String(chars).intern();
	}
}
