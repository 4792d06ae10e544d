/*
 * Encodes one message of each kind and walks its bytes back from the end to check that record
 * length, command byte and field layout agree.
 */
package com.valtarex.protocols.adsap2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtarex.lib.security.PKIHelper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class Adsap2MessageTest
{
    @Test
    void recordLengthMatchesTheFieldBytesWritten() throws Exception
    {
        X509Certificate cert = PKIHelper.generateCertificate("CN=test", PKIHelper.getKeyPair());
        Adsap2Message[] messages = {
            Adsap2ClearCertificatesRequest.createClearCertificatesRequest(),
            Adsap2PreauthorizeRequest.createPreauthorizeRequest(cert),
            Adsap2AuthorizeRequest.createAuthorizeRequest(cert),
            Adsap2StatusReply.createClearCertificatesReply(256),
            Adsap2AuthorizeReply.createAuthorizeReply(256) };
        for (Adsap2Message m : messages)
        {
            byte[] bytes = m.toByteArray();
            int length = m.getRecordLength();
            // ... command byte, record length (int), fields, 13
            int start = bytes.length - 1 - length;
            assertEquals(13, bytes[bytes.length - 1]);
            assertEquals(length, ByteBuffer.wrap(bytes, start - 4, 4).getInt());
            // Masked because Java bytes are signed: a command id of 130 is stored as -126.
            assertEquals(m.getCommandId(), bytes[start - 5] & 0xff);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, start, length));
            for (int i = 0; i < m.getNumberOfFields(); i++)
            {
                in.readUnsignedByte();
                in.skipNBytes(in.readUnsignedShort());
            }
            if (length > 0)
                assertEquals(0xFF, in.readUnsignedByte());
            // Nothing may be left over, so the length covers exactly the fields and the end byte.
            assertEquals(0, in.available());
        }
    }
}
