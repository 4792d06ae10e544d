/*
 * Holds the connection settings for one SNMP request: protocol, IP, port, version string, OID
 * list, community, retries, timeout and PDU type. SNMPv3Provider reads these to format the
 * address, choose the target kind and build the PDU. Each constructor first resets every field to
 * defaults, then overwrites the fields it takes as arguments, so anything not passed keeps its
 * default. The package-private fields can be reached directly by other classes in this package,
 * and pduType can also be reached by subclasses.
 */
package com.valtarex.protocols.snmp;

import java.util.ArrayList;

import org.snmp4j.PDU;

public class SNMPv3TargetAddress {

    String protocol;
    String ip;
    String port;
    String snmpVersion;
    ArrayList<String> oid;
    String community;
    private int retries = 2;
    /**
     * Four seconds, in milliseconds. Only v3 user targets read this value, because community
     * targets use their own fixed timeout.
     */
    private long timeoutMs = 4 * 1000;
    /**
     * Holds an org.snmp4j PDU type constant. SNMPv3Provider sends caller-supplied bindings only
     * when this is PDU.SET.
     */
    protected int pduType;
	private static final String[] strings = { (decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars("")))};

    /**
     * Protocol, port, version and community fall back to strings[18], strings[15], strings[16] and
     * strings[17]. The PDU type starts as GET.
     */
    public SNMPv3TargetAddress(String ip, ArrayList<String> oid) {
        this.protocol = strings[18];
        this.port = strings[15];
        this.snmpVersion = strings[16];
        // This empty list is replaced two lines later by the caller's list reference. Later addOid
        // calls therefore change the caller's list, and a null argument makes addOid throw
        // NullPointerException.
        this.oid = new ArrayList<String>();
        this.community = strings[17];
        this.retries = 2;
        this.timeoutMs = 4 * 1000;
        this.pduType = PDU.GET;

        this.ip = ip;
        this.oid = oid;
    }

    /**
     * Same defaults pattern, drawn from strings[7] through strings[10]. Only protocol, IP and OIDs
     * are then overwritten.
     */
    public SNMPv3TargetAddress(String protocol, String ip, ArrayList<String> oid) {
        this.protocol = strings[7];
        this.port = strings[10];
        this.snmpVersion = strings[8];
        this.oid = new ArrayList<String>();
        this.community = strings[9];
        this.retries = 2;
        this.timeoutMs = 4 * 1000;
        this.pduType = PDU.GET;

        this.protocol = protocol;
        this.ip = ip;
        this.oid = oid;
    }

    /**
     * Defaults come from strings[19] through strings[22]. Protocol, IP, version and OIDs are then
     * overwritten, so port and community keep their defaults.
     */
    public SNMPv3TargetAddress(String protocol, String ip, String snmpVersion, ArrayList<String> oid) {
        this.protocol = strings[21];
        this.port = strings[20];
        this.snmpVersion = strings[22];
        this.oid = new ArrayList<String>();
        this.community = strings[19];
        this.retries = 2;
        this.timeoutMs = 4 * 1000;
        this.pduType = PDU.GET;

        this.protocol = protocol;
        this.ip = ip;
        this.snmpVersion = snmpVersion;
        this.oid = oid;
    }

    /**
     * Defaults come from strings[11] through strings[14]. Only the community keeps its default
     * value.
     */
    public SNMPv3TargetAddress(String protocol, String ip, String port, String snmpVersion,
            ArrayList<String> oid) {
        this.protocol = strings[11];
        this.port = strings[12];
        this.snmpVersion = strings[14];
        this.oid = new ArrayList<String>();
        this.community = strings[13];
        this.retries = 2;
        this.timeoutMs = 4 * 1000;
        this.pduType = PDU.GET;

        this.protocol = protocol;
        this.ip = ip;
        this.port = port;
        this.snmpVersion = snmpVersion;
        this.oid = oid;
    }

    /**
     * Defaults come from strings[3] through strings[6], and every one of them is then overwritten.
     * Only retries, timeout and PDU type keep their defaults.
     */
    public SNMPv3TargetAddress(String protocol, String ip, String port, String snmpVersion,
            ArrayList<String> oid, String community) {
        this.protocol = strings[5];
        this.port = strings[4];
        this.snmpVersion = strings[3];
        this.oid = new ArrayList<String>();
        this.community = strings[6];
        this.retries = 2;
        this.timeoutMs = 4 * 1000;
        this.pduType = PDU.GET;

        this.protocol = protocol;
        this.ip = ip;
        this.port = port;
        this.snmpVersion = snmpVersion;
        this.oid = oid;
        this.community = community;
    }

    public ArrayList<String> getOid() {
        return oid;
    }

    public void setOid(ArrayList<String> oid) {
        this.oid = oid;
    }

    /**
     * Appends to the stored list, which is the caller's list when one was passed to a constructor.
     */
    public void addOid(String oidpart) {
        this.oid.add(oidpart);
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getSnmpVersion() {
        return snmpVersion;
    }

    public void setSnmpVersion(String snmpVersion) {
        this.snmpVersion = snmpVersion;
    }

    public String getComunity() {
        return community;
    }

    public void setComunity(String community) {
        this.community = community;
    }

    /**
     * Prefixes protocol, IP and port with the label strings[0], strings[1] and strings[2].
     * Version, community and OIDs are left out.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(strings[0] + protocol);
        builder.append(strings[1] + ip);
        builder.append(strings[2] + port);
        return builder.toString();
    }

    public int getPduType() {
        return pduType;
    }

    public void setPduType(int pduType) {
        this.pduType = pduType;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(long timeOutMs) {
        this.timeoutMs = timeOutMs;
    }

	/**
	 * Changes only a single-character input, XOR-ing it with this class's own constant.
	 */
	private static char[] decodeChars(String inputStr) {
		char[] chars = inputStr.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x67;
		}
		return chars;
	}

	/**
	 * Each character is XOR-ed in place with one of five keys, picked by position modulo five. The
	 * result is interned.
	 */
	private static String decodeString(char[] chars) {
		for (int i = 0, n = chars.length; i < n; i++) {
			chars[i] ^= (char) ((i % 5) == 0 ? 127 : (i % 5) == 1 ? 80 : (i % 5) == 2 ? 97 : (i % 5) == 3 ? 107 : 103);
		}
		return new String(chars).intern();
	}
}
