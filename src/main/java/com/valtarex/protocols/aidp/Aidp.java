package com.valtarex.protocols.aidp;

/**
 * This class contains various constants for the Aidp protocol, such as message formats and
 * constants used to parse messages.
 *
 */
public class Aidp
{
    /** Port to use for AIDP messages. */
    public static final int AIDP_PORT = 3211;

    /** AIDP multicast group (global scope). */
    public static final String AIDP_MULTICAST_GROUP_GL = as256(as64(""));
    /** AIDP multicast group (organization-local scope). */
    public static final String AIDP_MULTICAST_GROUP_OL = as256(as64(""));
    /** AIDP multicast group (link-local scope). */
    public static final String AIDP_MULTICAST_GROUP_LL = as256(as64(""));

    /** Default time out on blocking receives in milliseconds. */
    public static final int READ_TIMEOUT = 10000;

    /** SOH marks the beginning of a message. */
    public static final int SOH = 0x01;

    /** TERMINATOR marks the end of the message. */
    public static final int TERMINATOR = 0x0D;

    /** Marks the end of a field. */
    public static final int FIELD_TERM = 0xFF;

    /** Maximum size of the datagram. */
    public static final int MAX_SIZE = 8192;

    /** Maximum size of the sequence number */
    public static final int MAX_SEQUENCE = 65535;


    public static final int SOH_FIELD_LENGTH = 1;
    public static final int SIGNATURE_FIELD_LENGTH = 4;
    public static final int SEQUENCE_FIELD_LENGTH = 2;
    public static final int COMMAND_ID_FIELD_LENGTH = 1;
    public static final int DATA_LENGTH_FIELD_LENGTH = 4;
    public static final int TERMINATOR_FIELD_LENGTH = 1;

    /** Supported request commands */
    public static final int DISCOVER_REQUEST = 0x01;
    public static final int DISCOVER_REQUEST_FIELD_PROTOCOL = 0x01;
    public static final int DISCOVER_REQUEST_FIELD_NETWORK_PREFIX = 0x02;
    public static final int DISCOVER_REQUEST_FIELD_NETWORK_PREFIX_LENGTH = 0x03;

    public static final int DISCOVER_REPLY = 0x81;
    public static final int DISCOVER_REPLY_FIELD_MODEL = 0x01;
    public static final int DISCOVER_REPLY_FIELD_MAC_ADDRESS = 0x02;
    public static final int DISCOVER_REPLY_FIELD_IP_ADDRESS = 0x03;
    public static final int DISCOVER_REPLY_FIELD_SUBNET_MASK = 0x04;
    public static final int DISCOVER_REPLY_FIELD_GATEWAY = 0x05;
    public static final int DISCOVER_REPLY_FIELD_HOSTNAME = 0x06;
    public static final int DISCOVER_REPLY_FIELD_SUPPORTED_MODES = 0x07;

    public static final int TEST_IP_REQUEST = 0x02;
    public static final int TEST_IP_REPLY = 0x82;

    public static final int TEST_IP_REQUEST_FIELD_MAC_ADDRESS = 0x01;
    public static final int TEST_IP_REQUEST_FIELD_IP_ADDRESS = 0x02;
    public static final int TEST_IP_REQUEST_FIELD_SUBNET_MASK = 0x03;
    public static final int TEST_IP_REQUEST_FIELD_GATEWAY = 0x04;
    public static final int TEST_IP_REQUEST_FIELD_ASSIGN_MODES = 0x05;

    public static final int TEST_IP_REPLY_FIELD_STATUS = 0x01;

    public static final int SET_IP_REQUEST = 0x03;
    public static final int SET_IP_REPLY = 0x83;

    public static final int SET_IP_REQUEST_FIELD_MAC_ADDRESS = 0x01;
    public static final int SET_IP_REQUEST_FIELD_IP_ADDRESS = 0x02;
    public static final int SET_IP_REQUEST_FIELD_SUBNET_MASK = 0x03;
    public static final int SET_IP_REQUEST_FIELD_GATEWAY = 0x04;
    public static final int SET_IP_REQUEST_FIELD_ASSIGN_MODES = 0x05;

    public static final int SET_IP_REPLY_FIELD_STATUS = 0x01;
    public static final int SET_IP_REPLY_FIELD_IPADDRESS = 0x02;
    public static final int SET_IP_REPLY_FIELD_HOSTNAME = 0x03;

    public static final int SNMP_GET_REQUEST = 0x10;
    public static final int SNMP_GET_REPLY = 0x90;
    public static final int SNMP_GETNEXT_REQUEST = 0x11;
    public static final int SNMP_GETNEXT_REPLY = 0x91;
    public static final int SNMP_REQUEST_FIELD_VARBIND = 0x01;
    public static final int SNMP_REPLY_FIELD_ERROR_STATUS = 0x01;
    public static final int SNMP_REPLY_FIELD_ERROR_INDEX = 0x02;
    public static final int SNMP_REPLY_FIELD_VARBIND = 0x03;

    private static char[] as64(String s)
    {
        char[] carr = s.toCharArray();
        if(carr.length == 1)
            carr[0] = (char) (carr[0] ^ 'V');
        return carr;
    }

    private static String as256(char[] carr)
    {
        int len = carr.length;
        for (int i = 0; i < len; i++)
            carr[i] = (char) (carr[i] ^ "r\001'pV".charAt(i % 5));
        return new String(carr).intern();
    }
}
