/*
 * Builds and checks the ADSAP2 set certificates request (command 1). Field 1 holds the preferred
 * certificate, field 2 the ADSAP2 certificate and field 3 the private key, and all three are
 * required. The factory refuses nulls before encoding anything, and isReplyValid accepts only a
 * status reply of command 129 that holds its status.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Request (command 1) installing the preferred certificate, the ADSAP2
 * certificate and its private key on the server; answered by an
 * Adsap2StatusReply (command 129).
 */
public class Adsap2SetCertificatesRequest extends Adsap2Message
{
    protected Adsap2SetCertificatesRequest(Vector vector)
    {
        super(1, vector);
    }

    public boolean isValid()
    {
        if(isFieldAvailable(1) && isFieldAvailable(2) && isFieldAvailable(3))
            return true;
        Trace.logError("Adsap2SetCertificatesRequest.isValid", "missing field");
        return false;
    }

    public boolean isReplyValid(Adsap2Message adsap2message)
    {
        if(adsap2message == null)
        {
            Trace.logError("Adsap2SetCertificatesRequest.isReplyValid", "no reply");
            return false;
        }
        // A reply of any other command, such as 130 from a clear request, is refused even when it
        // is well formed.
        if(adsap2message.getCommandId() != 129)
        {
            Trace.logError("Adsap2SetCertificatesRequest.isReplyValid", "unexpected reply command " + adsap2message.getCommandId());
            return false;
        } else
        {
            return adsap2message.isValid();
        }
    }

    public static Adsap2SetCertificatesRequest createSetCertificatesRequest(X509Certificate preferredCertificate, X509Certificate adsap2Certificate, PrivateKey privateKey)
        throws ExceptionRequestFailed
    {
        // A null argument ends the request before any field is built, since isValid would reject a
        // request that lacks any of the three fields.
        if(preferredCertificate == null || adsap2Certificate == null || privateKey == null)
        {
            Trace.logError("Adsap2SetCertificatesRequest.createSetCertificatesRequest", "null argument");
            throw new ExceptionRequestFailed();
        }
        Vector vector = new Vector();
        vector.add(MessageField.createMessageFieldX509Cert(1, preferredCertificate));
        vector.add(MessageField.createMessageFieldX509Cert(2, adsap2Certificate));
        vector.add(MessageField.createMessageFieldPrivateKey(3, privateKey));
        return new Adsap2SetCertificatesRequest(vector);
    }
}
