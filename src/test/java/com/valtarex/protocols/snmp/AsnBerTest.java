/*
 * Checks the BER classes against SNMP4J in both directions. A message built the sender's way must
 * decode in SNMP4J with the same fields. An SNMP4J response must decode the receiver's way and
 * re-encode to identical octets. Malformed input must raise ExceptionSnmpInvalidMessage. Both
 * helpers repeat the threads' steps, so a change to those steps must be copied here.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;
import org.snmp4j.PDU;
import org.snmp4j.asn1.BER;
import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

/**
 * The BER objects against SNMP4J's encoder, built and read the way
 * SnmpRequestSender and ResponseReceiver do (both threads stop at a hidden
 * property name in ThreadSnmpService, so their steps are repeated here).
 */
class AsnBerTest
{
	/**
	 * 300 characters need the long length form, 82 01 2C, so two-octet lengths are covered.
	 */
	private static final String LONG_TEXT = "x".repeat(300);

	/** SnmpRequestSender.performTask, up to the datagram. */
	private static byte[] encodeLikeSender(String community, int type, int requestId, VarBindList vbl) throws Exception
	{
		AsnConstructed snmpMessage = new AsnConstructed();
		snmpMessage.add(new AsnInteger32(0));
		snmpMessage.add(new AsnOctetString(community));
		AsnConstructed pdu = new AsnConstructed(type);
		pdu.add(new AsnInteger32(requestId));
		pdu.add(new AsnInteger32(0));
		pdu.add(new AsnInteger32(0));
		snmpMessage.add(pdu);
		AsnConstructed varbinds = new AsnConstructed();
		pdu.add(varbinds);
		for (int i = 0; i < vbl.size(); i++)
		{
			AsnConstructed variableBinding = new AsnConstructed();
			varbinds.add(variableBinding);
			variableBinding.add(vbl.varbindAt(i).getOidName());
			variableBinding.add(vbl.varbindAt(i).getAsnObject());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dOut = new DataOutputStream(bytes);
		// Tag, length and value are written in three steps; the length comes from
		// getSizeOfValueField over everything added above.
		snmpMessage.encodeTag(dOut);
		AsnConstructed.encodeLength(dOut, snmpMessage.getSizeOfValueField());
		snmpMessage.encodeValue(dOut);
		return bytes.toByteArray();
	}

	/** ResponseReceiver.performTask, from an 8192-byte receive buffer. */
	private static GetResponse decodeLikeReceiver(byte[] datagram) throws Exception
	{
		// The datagram lands in a larger zeroed buffer, as a received packet would, so decoding
		// must stop at the encoded length and ignore the trailing zeros.
		byte[] buffer = new byte[8192];
		System.arraycopy(datagram, 0, buffer, 0, datagram.length);
		DataInputStream dStream = new DataInputStream(new ByteArrayInputStream(buffer));
		// 48 is 0x30, the SEQUENCE tag of the whole message.
		assertEquals(48, AsnObject.decodeTag(dStream));
		AsnSequence seq = new AsnSequence();
		seq.decodeValue(dStream, AsnObject.decodeLength(dStream));
		// The results are discarded: these calls only check that version and community carry the
		// INTEGER (2) and OCTET STRING (4) tags, and throw otherwise.
		seq.asnobjectAt(0, 2);
		seq.asnobjectAt(1, 4);
		// 162 is 0xA2, the GetResponse tag; the PDU's fourth element is the varbind SEQUENCE (48).
		AsnSequence pdu = (AsnSequence)seq.asnobjectAt(2, 162);
		AsnSequence varBindSeq = (AsnSequence)pdu.asnobjectAt(3, 48);
		VarBindList varBindList = new VarBindList();
		for (int i = 0; i < varBindSeq.size(); i++)
		{
			AsnSequence binding = (AsnSequence)varBindSeq.asnobjectAt(i, 48);
			// The value is asked for with tag 0 because its type differs from binding to binding.
			varBindList.addVarBind(new VarBind((AsnObjectIdentifier)binding.asnobjectAt(0, 6),
					binding.asnobjectAt(1, 0)));
		}
		return new GetResponse(varBindList, ((AsnInteger32)pdu.asnobjectAt(0, 2)).getIntegerValue(),
				((AsnInteger32)pdu.asnobjectAt(1, 2)).getIntegerValue(),
				((AsnInteger32)pdu.asnobjectAt(2, 2)).getIntegerValue());
	}

	private static VarBind varBind(AsnObject value, int... oid)
	{
		return new VarBind(new AsnObjectIdentifier(oid), value);
	}

	@Test
	void senderEncodingIsReadBySnmp4j() throws Exception
	{
		VarBindList vbl = new VarBindList();
		// Sub-identifiers above 127 take several base-128 octets: 311 becomes 82 37, 128 becomes
		// 81 00 and 16384 becomes 81 80 00.
		vbl.addVarBind(varBind(new AsnOctetString(LONG_TEXT), 1, 3, 6, 1, 4, 1, 311, 128, 16384));
		// -129 needs two octets, FF 7F, so sign handling past one octet is checked.
		vbl.addVarBind(varBind(new AsnInteger32(-129), 1, 3, 6, 1, 2, 1, 1, 7, 0));
		// The first two arcs combine to 2*40+999 = 1079, which itself needs two octets, 88 37; the
		// null value must come out as ASN.1 NULL.
		vbl.addVarBind(varBind(null, 2, 999, 3));
		// 163 is 0xA3, the SetRequest tag, which SNMP4J reports as PDU.SET.
		byte[] message = encodeLikeSender("private", 163, 4711, vbl);

		BERInputStream in = new BERInputStream(ByteBuffer.wrap(message));
		BER.MutableByte type = new BER.MutableByte();
		// The body is longer than 255 octets, so the header has two length octets, which is why
		// four octets are subtracted.
		assertEquals(message.length - 4, BER.decodeHeader(in, type)); // 30 82 xx xx
		assertEquals(0, BER.decodeInteger(in, type));
		assertEquals("private", new String(BER.decodeString(in, type)));
		PDU pdu = new PDU();
		pdu.decodeBER(in);
		assertEquals(PDU.SET, pdu.getType());
		assertEquals(4711, pdu.getRequestID().getValue());
		assertEquals(new VariableBinding(new OID("1.3.6.1.4.1.311.128.16384"), new OctetString(LONG_TEXT)),
				pdu.get(0));
		assertEquals(new VariableBinding(new OID("1.3.6.1.2.1.1.7.0"), new Integer32(-129)), pdu.get(1));
		assertEquals(new VariableBinding(new OID("2.999.3"), new Null()), pdu.get(2));
	}

	@Test
	void snmp4jResponseIsReadLikeReceiverAndReencodedUnchanged() throws Exception
	{
		PDU pdu = new PDU();
		pdu.setType(PDU.RESPONSE);
		pdu.setRequestID(new Integer32(300));
		pdu.setErrorStatus(2);
		pdu.setErrorIndex(3);
		// 4294967295 is the largest unsigned 32-bit sub-identifier, and Integer.MIN_VALUE the most
		// negative four-octet INTEGER, 80 00 00 00.
		pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.4294967295"), new Integer32(Integer.MIN_VALUE)));
		pdu.add(new VariableBinding(new OID("1.3.6.1.2.1.1.1.0"), new OctetString(LONG_TEXT)));
		pdu.add(new VariableBinding(new OID("1.3.6.1.2.1.2.2.1.10.1"), new Counter32(65536)));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The body is version 0 and the community, then the PDU; it is wrapped in one SEQUENCE
		// header once its size is known.
		BER.encodeInteger(body, BER.INTEGER, 0);
		BER.encodeString(body, BER.OCTETSTRING, "public".getBytes());
		pdu.encodeBER(body);
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		BER.encodeHeader(message, BER.SEQUENCE, body.size());
		body.writeTo(message);

		GetResponse response = decodeLikeReceiver(message.toByteArray());
		assertEquals(300, response.getRequestId());
		assertEquals(2, response.getErrorStatus());
		assertEquals(3, response.getErrorIndex());
		VarBindList vbl = response.getVarBindList();
		assertEquals(3, vbl.size());
		assertEquals("1.3.6.1.4.1.4294967295", vbl.varbindAt(0).getName());
		assertEquals(Integer.toString(Integer.MIN_VALUE), vbl.varbindAt(0).getStringValue());
		assertEquals(LONG_TEXT, vbl.varbindAt(1).getStringValue());
		// Counter32 (0x41) is no class of its own: its octets are kept.
		assertEquals(0x41, vbl.varbindAt(2).getSyntax());
		assertEquals("01 00 00", vbl.varbindAt(2).getStringValue());

		// Status and index aside, the sender's encoding gives back the same octets.
		pdu.setErrorStatus(0);
		pdu.setErrorIndex(0);
		// The sender always writes zero status and index, so both are zeroed before the body is
		// rebuilt.
		body.reset();
		BER.encodeInteger(body, BER.INTEGER, 0);
		BER.encodeString(body, BER.OCTETSTRING, "public".getBytes());
		pdu.encodeBER(body);
		message.reset();
		BER.encodeHeader(message, BER.SEQUENCE, body.size());
		body.writeTo(message);
		// The decoded list, including the raw Counter32 octets under tag 0x41, must encode to the
		// very bytes SNMP4J produced.
		assertArrayEquals(message.toByteArray(), encodeLikeSender("public", 162, 300, vbl));
	}

	private static void decode(int... octets) throws Exception
	{
		byte[] bytes = new byte[octets.length];
		for (int i = 0; i < octets.length; i++)
			bytes[i] = (byte)octets[i];
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		AsnObject.decodeTag(in);
		new AsnSequence().decodeValue(in, AsnObject.decodeLength(in));
	}

	@Test
	void malformedEncodingsAreInvalidMessages() throws Exception
	{
		// indefinite length; length of five octets
		assertThrows(ExceptionSnmpInvalidMessage.class, () -> decode(0x30, 0x80, 0x00, 0x00));
		// 0x80 above is the indefinite length form; 0x85 here announces five length octets, more
		// than an int holds; in the next case the sequence holds 3 octets while its OCTET STRING
		// claims 5.
		assertThrows(ExceptionSnmpInvalidMessage.class, () -> decode(0x30, 0x85, 0, 0, 0, 0, 1));
		// an element running past its sequence
		assertThrows(ExceptionSnmpInvalidMessage.class, () -> decode(0x30, 0x03, 0x04, 0x05, 0x41));
		// INTEGER of five octets; empty INTEGER
		assertThrows(ExceptionSnmpInvalidMessage.class, () -> decode(0x30, 0x07, 0x02, 0x05, 0, 0x80, 0, 0, 0));
		// The five content octets 00 80 00 00 00 above give 2^31, past the Integer32 range; this
		// INTEGER has no octet at all.
		assertThrows(ExceptionSnmpInvalidMessage.class, () -> decode(0x30, 0x02, 0x02, 0x00));
		// OID ending inside a sub-identifier; sub-identifier above 32 bits
		assertThrows(ExceptionSnmpInvalidMessage.class, () -> decode(0x30, 0x04, 0x06, 0x02, 0x2B, 0x86));
		// 90 80 80 80 00 carries 0x10 shifted left by 28 bits, that is 2^32.
		assertThrows(ExceptionSnmpInvalidMessage.class, () -> decode(0x30, 0x08, 0x06, 0x06, 0x2B, 0x90, 0x80,
				0x80, 0x80, 0x00));

		// the receiver's tag checks: a trap PDU where a response is expected
		AsnSequence seq = new AsnSequence();
		seq.add(new AsnSequence(0xA4));
		// 0xA4 is the SNMPv1 trap tag, so asking for 162 must fail; index 1 of a one-element
		// sequence must fail too.
		assertThrows(ExceptionSnmpInvalidMessage.class, () -> seq.asnobjectAt(0, 162));
		assertThrows(ExceptionSnmpInvalidMessage.class, () -> seq.asnobjectAt(1, 0));

		// an OID whose first two arcs can not be combined is not sent
		VarBindList vbl = new VarBindList();
		// With first arc 1 the second must stay below 40; 1*40+40 = 80 would read back as 2.0.
		vbl.addVarBind(varBind(new AsnInteger32(1), 1, 40));
		assertThrows(ExceptionSnmpInvalidMessage.class, () -> encodeLikeSender("public", 160, 1, vbl));
	}
}
