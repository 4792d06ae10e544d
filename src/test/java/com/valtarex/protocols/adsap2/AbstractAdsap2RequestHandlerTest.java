/*
 * Exercises the default behaviour of AbstractAdsap2RequestHandler through an anonymous subclass
 * that overrides nothing: the three known requests get replies, a request with bad content or none
 * fails, and an unknown command is not supported.
 */
package com.valtarex.protocols.adsap2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.security.PKIHelper;

import java.security.cert.X509Certificate;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class AbstractAdsap2RequestHandlerTest
{
    private final AbstractAdsap2RequestHandler handler = new AbstractAdsap2RequestHandler() { };

    @Test
    void defaultHandlerAnswersEachRequestWithItsReply() throws Exception
    {
        X509Certificate cert = PKIHelper.generateCertificate("CN=test", PKIHelper.getKeyPair());
        Adsap2Message[] requests = {
            Adsap2ClearCertificatesRequest.createClearCertificatesRequest(),
            Adsap2PreauthorizeRequest.createPreauthorizeRequest(cert),
            Adsap2AuthorizeRequest.createAuthorizeRequest(cert) };
        // Reply command ids, in the same order as the requests above.
        int[] replyCommands = { 130, 131, 132 };
        for (int i = 0; i < requests.length; i++)
        {
            Adsap2Message reply = handler.handleRequest("127.0.0.1", requests[i]);
            assertEquals(replyCommands[i], reply.getCommandId());
            // Field 1 of every reply holds 256, the value Adsap2MessageTest also passes to the
            // reply factory methods.
            assertEquals(256, reply.getFieldDataShort(1));
            assertTrue(requests[i].isReplyValid(reply));
        }
    }

    @Test
    void invalidOrMissingRequestFails()
    {
        Vector fields = new Vector();
        // A clear-certificates request built from one field holding a single zero byte, which the
        // handler must reject.
        fields.add(new MessageField(1, new byte[] { 0 }));
        assertThrows(ExceptionRequestFailed.class,
                () -> handler.handleRequest("127.0.0.1", new Adsap2ClearCertificatesRequest(fields)));
        assertThrows(ExceptionRequestFailed.class, () -> handler.handleRequest("127.0.0.1", null));
    }

    @Test
    void unknownCommandIsNotSupported()
    {
        assertThrows(ExceptionNotSupported.class,
                () -> handler.handleRequest("127.0.0.1", new Adsap2Message(99, null)));
    }
}
