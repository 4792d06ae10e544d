/*
 * Starts one agent for the whole class on an ephemeral port with four USM users, one per security
 * setup, and drives SNMPv3Provider against it through targets built by target. GET answers come
 * from the shared values map and SET writes into it, so a test that changes a value must restore
 * it, since test order is not fixed.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * SNMPv3Provider against an SNMP4J agent on loopback that answers GET and SET from a map.
 */
class SNMPv3ProviderTest {

	private static final String OID_A = "1.3.6.1.2.1.1.5.0";
	private static final String OID_B = "1.3.6.1.2.1.1.6.0";
	private static final String AUTH = "authPassword1";
	private static final String PRIV = "privPassword1";

	/**
	 * Concurrent because the agent's transport thread writes it while test threads read and reset
	 * it.
	 */
	private static final Map<OID, Variable> values = new ConcurrentHashMap<OID, Variable>();
	private static Snmp agent;
	private static int port;

	@BeforeAll
	static void startAgent() throws Exception {
		// the agent's own protocols, so that the provider must register MD5 itself
		USM usm = new USM(new SecurityProtocols(SecurityProtocols.SecurityProtocolSet.maxCompatibility),
				new OctetString(MPv3.createLocalEngineID()), 0);
		// The names match the user passed to target, which uses it for both names; plain has no
		// keys, auth has MD5 only, des and aes have MD5 plus privacy.
		usm.addUser(new UsmUser(new OctetString("plain"), null, null, null, null));
		usm.addUser(new UsmUser(new OctetString("auth"), AuthMD5.ID, new OctetString(AUTH), null, null));
		usm.addUser(new UsmUser(new OctetString("des"), AuthMD5.ID, new OctetString(AUTH), PrivDES.ID,
				new OctetString(PRIV)));
		usm.addUser(new UsmUser(new OctetString("aes"), AuthMD5.ID, new OctetString(AUTH), PrivAES128.ID,
				new OctetString(PRIV)));
		MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
		dispatcher.addMessageProcessingModel(new MPv3(usm));
		// Port 0 lets the system pick a free port, read back once listening has started.
		DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
		agent = new Snmp(dispatcher, transport);
		agent.addCommandResponder(new CommandResponder() {
			@Override
			public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
				PDU request = event.getPDU();
				// Other PDU types are dropped unanswered, so their sender sees a timeout.
				if (request == null || (request.getType() != PDU.GET && request.getType() != PDU.SET)) {
					return;
				}
				// The clone keeps the request id and bindings, so only the type and the values
				// change.
				PDU response = (PDU) request.clone();
				response.setType(PDU.RESPONSE);
				for (VariableBinding vb : response.getVariableBindings()) {
					if (request.getType() == PDU.SET) {
						values.put(vb.getOid(), vb.getVariable());
					} else {
						Variable value = values.get(vb.getOid());
						// Unknown OIDs get noSuchObject instead of keeping the request's value.
						vb.setVariable(value != null ? value : Null.noSuchObject);
					}
				}
				try {
					event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
							event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
							event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
				} catch (Exception e) {
					// processPdu may not throw checked exceptions, so a failed reply is rethrown
					// unchecked.
					throw new IllegalStateException(e);
				}
				// Marks the request as handled so that no other responder treats it.
				event.setProcessed(true);
			}
		});
		agent.listen();
		port = transport.getListenAddress().getPort();
		values.put(new OID(OID_A), new OctetString("printer-1"));
		values.put(new OID(OID_B), new OctetString("room 12"));
	}

	@AfterAll
	static void stopAgent() throws Exception {
		agent.close();
	}

	private static SNMPv3SecureTargetAddress target(int pduType, int level, String user, String authPassword,
			String privType) {
		ArrayList<String> oids = new ArrayList<String>(List.of(OID_A, OID_B));
		// PRIV is always passed; at levels 1 and 2 the privType given is null.
		SNMPv3SecureTargetAddress target = new SNMPv3SecureTargetAddress("127.0.0.1", oids, pduType, level, user,
				user, authPassword, PRIV, SnmpPeer.enumSNMPv3AuthType.MD5.name(), privType);
		target.setProtocol("udp:");
		target.setPort("/" + port);
		target.setTimeoutMs(1500);
		// With 1500 ms and one retry, an unanswered request gives up after about three seconds.
		target.setRetries(1);
		return target;
	}

	private static ResponseEvent send(SNMPv3SecureTargetAddress target, List<VariableBinding> varbinds)
			throws Exception {
		SNMPv3Provider provider = new SNMPv3Provider();
		// A new provider per call, disconnected in finally, so no transport outlives the request
		// even when sending throws.
		try {
			return provider.sentEvent(target, varbinds);
		} finally {
			provider.disconnect();
		}
	}

	private static PDU get(int level, String user, String privType) throws Exception {
		// Null varbinds make the provider ask for the target's own OID list, OID_A and OID_B, as
		// the assertions below show.
		ResponseEvent event = send(target(PDU.GET, level, user, AUTH, privType), null);
		assertNotNull(event.getResponse(), "no answer");
		assertEquals(PDU.RESPONSE, event.getResponse().getType());
		return event.getResponse();
	}

	@Test
	void getAndSetWithAuthAndAesPrivacy() throws Exception {
		String aes = SnmpPeer.enumSNMPv3PrivType.AES_128.getValue();
		PDU answer = get(3, "aes", aes);
		assertEquals("printer-1", answer.getVariable(new OID(OID_A)).toString());
		assertEquals("room 12", answer.getVariable(new OID(OID_B)).toString());

		List<VariableBinding> set = List.of(new VariableBinding(new OID(OID_B), new OctetString("room 7")));
		ResponseEvent event = send(target(PDU.SET, 3, "aes", AUTH, aes), set);
		assertNotNull(event.getResponse());
		assertEquals(0, event.getResponse().getErrorStatus());

		assertEquals("room 7", get(3, "aes", aes).getVariable(new OID(OID_B)).toString());
		// Restores the shared value so that tests run later still read room 12.
		values.put(new OID(OID_B), new OctetString("room 12"));
	}

	/** createUsmUser: level 1 no keys, level 2 MD5 only, level 3 MD5 with DES (the fallback privacy). */
	@ParameterizedTest
	@CsvSource({ "1, plain, ", "2, auth, ", "3, des, DES" })
	void getAtEachSecurityLevel(int level, String user, String privType) throws Exception {
		// An empty CSV column arrives as null, so levels 1 and 2 pass no privacy type.
		PDU answer = get(level, user, privType);
		assertEquals(2, answer.size());
		assertEquals("printer-1", answer.getVariable(new OID(OID_A)).toString());
		assertEquals("room 12", answer.getVariable(new OID(OID_B)).toString());
	}

	@Test
	void privacyProtocolFollowsPrivType() {
		// Only the target's protocol choice is checked here; no request is sent.
		assertEquals(PrivAES128.ID, target(PDU.GET, 3, "aes", AUTH, SnmpPeer.enumSNMPv3PrivType.AES_128.getValue())
				.getPrivDESID());
		assertEquals(PrivAES192.ID, target(PDU.GET, 3, "aes", AUTH, SnmpPeer.enumSNMPv3PrivType.AES_192.getValue())
				.getPrivDESID());
		assertEquals(PrivAES256.ID, target(PDU.GET, 3, "aes", AUTH, SnmpPeer.enumSNMPv3PrivType.AES_256.getValue())
				.getPrivDESID());
		assertEquals(PrivDES.ID, target(PDU.GET, 3, "des", AUTH, "DES").getPrivDESID());
	}

	@Test
	void sendingAgainClosesThePreviousTransport() throws Exception {
		// Threads alive before the test are remembered so that only threads it starts are judged.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		SNMPv3Provider provider = new SNMPv3Provider();
		// The first answer is ignored; the second send on the same provider must still get one.
		provider.sentEvent(target(PDU.GET, 1, "plain", AUTH, null), null);
		assertNotNull(provider.sentEvent(target(PDU.GET, 1, "plain", AUTH, null), null).getResponse());
		provider.disconnect();
		List<Thread> left = new ArrayList<Thread>();
		// Transport threads may need a moment to end, so this polls up to 40 times at 50 ms, two
		// seconds in all, for new live threads whose names contain UDP.
		for (int i = 0; i < 40; i++) {
			left.clear();
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (!before.contains(t) && t.isAlive() && t.getName().toUpperCase().contains("UDP")) {
					left.add(t);
				}
			}
			if (left.isEmpty()) {
				break;
			}
			Thread.sleep(50);
		}
		assertEquals(List.of(), left);
	}

	@Test
	void wrongAuthPasswordGetsNoAnswer() throws Exception {
		SNMPv3SecureTargetAddress target = target(PDU.GET, 2, "auth", "wrongPassword", null);
		target.setTimeoutMs(1000);
		// No retry and a one-second timeout keep the expected silence short.
		target.setRetries(0);
		ResponseEvent event = send(target, null);
		PDU response = event.getResponse();
		// The agent cannot verify the key, so the test accepts only silence or a REPORT.
		assertTrue(response == null || response.getType() == PDU.REPORT,
				"unexpected answer " + response);
	}
}
