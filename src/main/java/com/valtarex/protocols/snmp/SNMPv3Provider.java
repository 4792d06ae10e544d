/*
 * Sends one SNMP request per sentEvent call. It builds an address string from an
 * SNMPv3TargetAddress, then opens a new UDP session and turns the address into either a USM user
 * target or a community target. It then sends a PDU through that session and returns the response.
 * The snmp field is the only state the steps share: createTarget closes the previous session and
 * replaces it, sendPdu sends through it, and disconnect closes it. The string constants are
 * rebuilt at class load by XOR-ing characters in decodeChars and decodeString.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SNMPv3Provider {

	/**
	 * Replaced on every createTarget call and closed by disconnect. sendPdu always uses the
	 * session opened by the most recent createTarget.
	 */
	private Snmp snmp = null;
	private SNMPv3TargetAddress targetAddress;

	public static final String SNMP_VERSION3 = (decodeString(decodeChars("")));
	private static final String[] strings = { (decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))), (decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))), (decodeString(decodeChars(""))),
			(decodeString(decodeChars("")))};

	private static final OID wrongDigestsOid = new OID(SnmpConstants.usmStatsWrongDigests);
	private static final OID unknownUserNameOid = new OID(SnmpConstants.usmStatsUnknownUserNames);
	private static final OID unsupportedSecLevelOid = new OID(SnmpConstants.usmStatsUnsupportedSecLevels);

	public SNMPv3TargetAddress getTargetAddress()
    {
        return targetAddress;
    }

    public void setTargetAddress(SNMPv3TargetAddress tAddress)
    {
        targetAddress = tAddress;
    }

    /**
     * createTarget must run before sendPdu, because it opens the session and starts listening. The
     * result is whatever Snmp.send returns for a synchronous request, after the target's retries
     * and timeout are used up.
     */
    public ResponseEvent sentEvent(SNMPv3TargetAddress targetAddress,
			List<VariableBinding> varPduList) throws IOException {
		
		String address = formatAddress(targetAddress);
		ResponseEvent response = null;
		Target target = createTarget(address, targetAddress);
		response = sendPdu(targetAddress.getOid(), target, targetAddress.getPduType(), varPduList);
		return response;
	}

	/**
	 * Builds a fresh Snmp session over a new UDP transport for every request and returns the
	 * target that matches the address's version string.
	 */
	private Target createTarget(String address, SNMPv3TargetAddress oAddress) throws IOException {
		
		Address targetAddress = GenericAddress.parse(address);
		Target target = null;
		USM usm = null;
		TransportMapping transport = null;
		
		// Closes the session left by an earlier call before the field is overwritten, so its UDP
		// transport is released.
		disconnect();
		transport = new DefaultUdpTransportMapping();
		
		snmp = new Snmp(transport);

		// Only this version string takes the USM path. The cast below then requires oAddress to be
		// an SNMPv3SecureTargetAddress, and any other subclass throws ClassCastException.
		if (oAddress.getSnmpVersion().equalsIgnoreCase(
				strings[2])) {

			// SecurityProtocols and SecurityModels are process-wide singletons, so each v3 request
			// registers the MD5 and SHA protocols and a new USM into shared state again.
			SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthMD5());
			SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthSHA());
			// Each USM gets a newly created local engine ID and an engine-boots value of zero.
			usm = new USM(SecurityProtocols.getInstance(), new OctetString(
					MPv3.createLocalEngineID()), 0);

			SecurityModels.getInstance().addSecurityModel(usm);
			SNMPv3SecureTargetAddress secureOAddress = (SNMPv3SecureTargetAddress) oAddress;
			UsmUser user = createUsmUser(secureOAddress);
			// The user is registered under getUserName, while createUsmUser and createUserTarget
			// use getSecurityName, so the two values are set separately on the address.
			usm.addUser(new OctetString(secureOAddress.getUserName()), user);
			target = createUserTarget(targetAddress, secureOAddress);
		} else {
			target = createCommunityTarget(targetAddress, oAddress

			.getSnmpVersion(), oAddress.getComunity());
		}
		
		// Listening has to start before sendPdu, or replies arriving on the bound UDP port would
		// not be received.
		transport.listen();
		
		return target;
	}

	private UsmUser createUsmUser(SNMPv3SecureTargetAddress oAddress) {
		UsmUser user = null;

		// 1 = no auth, no priv; 2 = auth, no priv; otherwise auth and priv
		if (SecurityLevel.NOAUTH_NOPRIV == oAddress.getSecureLevel()) {
			user = new UsmUser(new OctetString(oAddress.getSecurityName()),
					null, null, null, null);

		} else if (SecurityLevel.AUTH_NOPRIV == oAddress
				.getSecureLevel()) {
			user = new UsmUser(new OctetString(oAddress.getSecurityName()),
					oAddress.getAuthID(),
					new OctetString(oAddress.getAuthPassword()), null,
					null);

		} else {
			user = new UsmUser(new OctetString(oAddress.getSecurityName()),
					oAddress.getAuthID(),
					new OctetString(oAddress.getAuthPassword()),
					oAddress.getPrivDESID(), new OctetString(oAddress
							.getPrivPassword()));
		}
		return user;
	}

	/**
	 * Does nothing when no session was ever created. A close failure is only logged and is not
	 * rethrown. The field is not cleared, so a second call closes the same session again.
	 */
	public void disconnect() {
		try {
			if (null == snmp) {
				return;
			}
			snmp.close();
		} catch (IOException e) {
			Trace.logError(strings[3], e.getMessage());
		}
	}

	/**
	 * Builds the text handed to GenericAddress.parse from three parts: protocol, IP and port. A
	 * null or empty protocol falls back to strings[1], and a null or empty port falls back to
	 * strings[0]. For example, a null protocol, an IP and port "161" give strings[1], then the IP,
	 * then "161".
	 */
	private String formatAddress(SNMPv3TargetAddress oAddress) {
		String host = null;
		String port = null;

		if (null == oAddress.getProtocol() || "".equals(oAddress.getProtocol())) {
			host = strings[1];
		} else {
			host = oAddress.getProtocol();
		}

		if (null == oAddress.getPort() || "".equals(oAddress.getPort())) {
			port = strings[0];
		} else {
			port = oAddress.getPort();
		}
		return host + "" + oAddress.getIp() + "" + port;
	}

	/**
	 * Returns null without sending when there is no target. A v3 target gets a ScopedPDU and any
	 * other version gets a plain PDU.
	 */
	private ResponseEvent sendPdu(ArrayList<String> oid, Target target,
			int pduType, List<VariableBinding> varPduList) throws IOException {
		if (null == target) {
			return null;
		}
		PDU pdu = null;

		if (SnmpConstants.version3 == target.getVersion()) {
			pdu = new ScopedPDU();
		} else {
			pdu = new PDU();
		}

		pdu.setType(pduType);

		// A SET carries the caller's ready-made bindings. Every other type adds one binding per
		// OID string with no value, so varPduList is ignored and oid must not be null.
		if (pduType == PDU.SET) {
			pdu.addAll(varPduList);
		} else {
			for (String id : oid) {
				pdu.add(new VariableBinding(new OID(id)));
			}
		}
		ResponseEvent response = snmp.send(pdu, target);
		return response;

	}

	/**
	 * Community targets use fixed values of 2 retries and a 2000 ms timeout, whatever retries and
	 * timeoutMs the address holds.
	 */
	private CommunityTarget createCommunityTarget(Address targetAddress,
			String sNMPVersion, String community) {
		CommunityTarget communityTarget = new CommunityTarget();
		communityTarget.setCommunity(new OctetString(community));
		communityTarget.setAddress(targetAddress);
		communityTarget.setRetries(2);
		communityTarget.setTimeout(2000L);
		int version = 0;

		// Comparisons ignore case. One string maps to SNMPv1 and three others all map to v2c. Any
		// other value, including one that only the v3 branch accepts, throws
		// UnsupportedOperationException, with the version appended to strings[5].
		if (sNMPVersion.equalsIgnoreCase(strings[6])) {
			version = SnmpConstants.version1;
		} else if (sNMPVersion.equalsIgnoreCase(strings[7])) {
			version = SnmpConstants.version2c;
		} else if (sNMPVersion.equalsIgnoreCase(strings[8])) {
			version = SnmpConstants.version2c;
		} else if (sNMPVersion.equalsIgnoreCase(strings[4])) {
			version = SnmpConstants.version2c;
		} else {
			throw new UnsupportedOperationException(strings[5] + sNMPVersion);
		}
		communityTarget.setVersion(version);
		return communityTarget;
	}

	/**
	 * Unlike community targets, retries and timeout come from the address, whose defaults are 2
	 * and 4000 ms.
	 */
	private Target createUserTarget(Address targetAddress,
			SNMPv3SecureTargetAddress oAddress) {
		UserTarget target = new UserTarget();
		target.setVersion(SnmpConstants.version3);
		target.setSecurityLevel(oAddress.getSecureLevel());
		target.setSecurityName(new OctetString(oAddress.getSecurityName()));
		target.setRetries(oAddress.getRetries());
		target.setTimeout(oAddress.getTimeoutMs());
		target.setAddress(targetAddress);
		return target;
	}

	/**
	 * Only a one-character input is changed, by XOR-ing it with a fixed constant. Longer inputs
	 * pass through unchanged.
	 */
	private static char[] decodeChars(String inputStr) {
		char[] chars = inputStr.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x46;
		}
		return chars;
	}

	/**
	 * XORs each character in place with one of five key values, picked by its position modulo
	 * five. The array is therefore consumed, and the result is interned.
	 */
	private static String decodeString(char[] chars) {
		for (int i = 0, n = chars.length; i < n; i++) {
			chars[i] ^= (char) ((i % 5) == 0 ? 43 : (i % 5) == 1 ? 79 : (i % 5) == 2 ? 74 : (i % 5) == 3 ? 48 : 70);
		}
		return new String(chars).intern();
	}

}
