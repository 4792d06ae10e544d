/*
 * Extends the plain target address with SNMPv3 USM settings: security level, security and user
 * names, passwords, and authentication and privacy types. getSnmpVersion is overridden to return
 * secureSnmpVersion, so the version comparison in SNMPv3Provider sees this class's value and not
 * the superclass's snmpVersion. getAuthID and getPrivDESID derive protocol OIDs from the type
 * strings, unless an explicit OID was set. Security level starts at NOAUTH_NOPRIV and can be set
 * as an int or parsed from text by setSecurityLevel.
 */
package com.valtarex.protocols.snmp;

import java.util.ArrayList;

import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.smi.OID;

public class SNMPv3SecureTargetAddress extends SNMPv3TargetAddress {

    /**
     * Holds SecurityLevel constants, and is passed straight to UserTarget and to the branches of
     * createUsmUser.
     */
    private int secureLevel = SecurityLevel.NOAUTH_NOPRIV;
    private String securityName;
    private String userName;
    private String authPassword;
    private String privPassword;
    private String authType;
    private String privType;
    /**
     * When non-null, this overrides the authType lookup in getAuthID.
     */
    private OID authId;
    /**
     * When non-null, this overrides the privType lookup in getPrivDESID.
     */
    private OID privDesId;
    private String secureSnmpVersion;
	private static final String[] strings = { (decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))), (decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars("")))};

    /**
     * Leaves the security level at NOAUTH_NOPRIV and every credential null. Retries, timeout and a
     * GET PDU type come from the superclass defaults.
     */
    public SNMPv3SecureTargetAddress(String ip, ArrayList<String> oid){
        super(ip, oid);
        this.authType = strings[4];
        this.secureSnmpVersion = strings[3];
    }

    /**
     * Both authType and secureSnmpVersion get defaults first. authType is then replaced by the
     * parameter, while secureSnmpVersion keeps strings[6].
     */
    public SNMPv3SecureTargetAddress(String ip, ArrayList<String> oid, int pduType, int secureLevel,
            String userName, String securityName, String authPassword,
            String privPassword, String authType, String privDESType) {
        super(ip, oid);
        this.authType = strings[5];
        this.secureSnmpVersion = strings[6];
        // Overrides the GET type that the superclass constructor set.
        this.pduType = pduType;
        this.secureLevel = secureLevel;
        this.userName = userName;
        this.securityName = securityName;
        this.authPassword = authPassword;
        this.privPassword = privPassword;
        this.authType = authType;
        this.privType = privDESType;
    }

    public String getSnmpVersion()
    {
        return secureSnmpVersion;
    }

    public void setSnmpVersion(String secureSnmpVersion)
    {
        this.secureSnmpVersion = secureSnmpVersion;
    }

    public String getAuthType() {
        return authType;
    }

    public String getPrivDES() {
        return privType;
    }

    public void setPrivDES(String privDESType) {
        this.privType = privDESType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getSecureLevel() {
        return secureLevel;
    }

    public void setSecureLevel(int secureLevel) {
        this.secureLevel = secureLevel;
    }

    public String getSecurityName() {
        return securityName;
    }

    public void setSecurityName(String securityName) {
        this.securityName = securityName;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    public String getPrivPassword() {
        return privPassword;
    }

    public void setPrivPassword(String privPassword) {
        this.privPassword = privPassword;
    }

    /**
     * An explicit authId wins. Otherwise strings[1] gives MD5 and strings[0] gives SHA. Any other
     * value, including a null authType, also gives MD5. The derived OID is not stored in authId.
     */
    public OID getAuthID() {
        if (null == authId) {
            OID id = null;
            if (strings[1].equals(authType)) {
                id = AuthMD5.ID;
            } else if (strings[0].equals(authType)) {
                id = AuthSHA.ID;
            } else {
                id = AuthMD5.ID;
            }
            return id;
        } else {
            return authId;
        }

    }

    /**
     * An explicit privDesId wins. Otherwise the three AES values are checked in turn, and
     * strings[2], any other value and a null privType all give DES.
     */
    public OID getPrivDESID() {

        if (null == privDesId) {
            OID id = null;
            if (SnmpPeer.enumSNMPv3PrivType.AES_128.getValue().equals(
                    privType)) {
                id = PrivAES128.ID;
            } else if (SnmpPeer.enumSNMPv3PrivType.AES_192.getValue().equals(
                    privType)) {
                id = PrivAES192.ID;
            } else if (SnmpPeer.enumSNMPv3PrivType.AES_256.getValue().equals(
                    privType)) {
                id = PrivAES256.ID;
            } else if (strings[2].equals(privType)) {
                id = PrivDES.ID;
            } else {
                id = PrivDES.ID;
            }
            return id;

        } else {
            return privDesId;
        }

    }

    public void setAuthID(OID authId) {
        this.authId = authId;
    }

    public void setPrivDESID(OID privDesId) {
        this.privDesId = privDesId;
    }

    /**
     * Parses the level text without regard to case. A null or unknown value throws
     * UnsupportedOperationException, with the text appended to strings[7], and leaves secureLevel
     * unchanged.
     */
    public void setSecurityLevel(String secLevel) {
        if (strings[10].equalsIgnoreCase(secLevel)) {
            secureLevel = SecurityLevel.NOAUTH_NOPRIV;
        } else if (strings[9].equalsIgnoreCase(secLevel)) {
            secureLevel = SecurityLevel.AUTH_NOPRIV;
        } else if (strings[8].equalsIgnoreCase(secLevel)) {
            secureLevel = SecurityLevel.AUTH_PRIV;
        } else {
            throw new UnsupportedOperationException(strings[7] + secLevel);
        }
    }

	/**
	 * Changes only a single-character input, XOR-ing it with this class's own constant.
	 */
	private static char[] decodeChars(String inputStr) {
		char[] chars = inputStr.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x6c;
		}
		return chars;
	}

	/**
	 * Same position-keyed XOR as the provider's decoder, but with this class's five key values. It
	 * mutates the passed array and interns the result.
	 */
	private static String decodeString(char[] chars) {
		for (int i = 0, n = chars.length; i < n; i++) {
			chars[i] ^= (char) ((i % 5) == 0 ? 92 : (i % 5) == 1 ? 12 : (i % 5) == 2 ? 90 : (i % 5) == 3 ? 107 : 108);
		}
		return new String(chars).intern();
	}
}
