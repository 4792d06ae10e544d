/*
 * Builds and checks ADSAP2 authorize requests (command 4). Three factories produce the field sets:
 * field 1 holds a certificate, or field 2 holds a user name with either field 3, a public key, or
 * field 4, a password. Optional ticket and group fields follow. isValid checks the fields of a
 * received message, and isReplyValid is what Adsap2Session.performRequest calls on the answer.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Request (command 4) asking the server to authorize a client, either by its
 * certificate or by a user name with a public key or a password (plus an
 * optional ticket and groups); answered by an Adsap2AuthorizeReply (command 132).
 */
public class Adsap2AuthorizeRequest extends Adsap2Message
{
    protected Adsap2AuthorizeRequest(Vector vector)
    {
        super(4, vector);
    }

    /**
     * Valid with a certificate, or with a user name and a public key or password.
     */
    public boolean isValid()
    {
        // && binds tighter than ||, so field 1 alone is enough; otherwise field 2 needs field 3 or
        // field 4. For example, a request holding only fields 2 and 5 fails.
        if(isFieldAvailable(1) || isFieldAvailable(2) && (isFieldAvailable(3) || isFieldAvailable(4)))
            return true;
        Trace.logError("Adsap2AuthorizeRequest.isValid", "missing field");
        return false;
    }

    public boolean isReplyValid(Adsap2Message adsap2message)
    {
        if(adsap2message == null)
        {
            Trace.logError("Adsap2AuthorizeRequest.isReplyValid", "no reply");
            return false;
        }
        // Only an authorize reply counts, and that reply must itself hold its status field.
        if(adsap2message.getCommandId() != 132)
        {
            Trace.logError("Adsap2AuthorizeRequest.isReplyValid", "unexpected reply command " + adsap2message.getCommandId());
            return false;
        } else
        {
            return adsap2message.isValid();
        }
    }

    public static Adsap2AuthorizeRequest createAuthorizeRequest(X509Certificate x509certificate)
        throws ExceptionRequestFailed
    {
        if(x509certificate == null)
        {
            Trace.logError("Adsap2AuthorizeRequest.createAuthorizeRequest", "no certificate");
            throw new ExceptionRequestFailed();
        }
        Vector vector = new Vector();
        vector.add(MessageField.createMessageFieldX509Cert(1, x509certificate));
        return new Adsap2AuthorizeRequest(vector);
    }

    public static Adsap2AuthorizeRequest createAuthorizeRequest(String username, PublicKey publicKey, String ticket, String groups[])
        throws ExceptionRequestFailed
    {
        // A missing key is rejected before any field is built.
        if(publicKey == null)
        {
            Trace.logError("Adsap2AuthorizeRequest.createAuthorizeRequest", "no public key");
            throw new ExceptionRequestFailed();
        }
        Vector vector = new Vector();
        vector.add(MessageField.createMessageFieldUTF(2, username));
        vector.add(MessageField.createMessageFieldPublicKey(3, publicKey));
        addTicketAndGroups(vector, ticket, groups);
        return new Adsap2AuthorizeRequest(vector);
    }

    /**
     * In this variant the password travels as a UTF string in field 4.
     */
    public static Adsap2AuthorizeRequest createAuthorizeRequest(String username, String password, String ticket, String groups[])
        throws ExceptionRequestFailed
    {
        Vector vector = new Vector();
        vector.add(MessageField.createMessageFieldUTF(2, username));
        vector.add(MessageField.createMessageFieldUTF(4, password));
        addTicketAndGroups(vector, ticket, groups);
        return new Adsap2AuthorizeRequest(vector);
    }

    // the ticket (field 5) and one field 6 per group are optional
    private static void addTicketAndGroups(Vector vector, String ticket, String groups[])
        throws ExceptionRequestFailed
    {
        // Each optional value gets its own field: a ticket adds one field 5, and groups {"a","b"}
        // add two fields 6 in array order. A null or empty array adds none.
        if(ticket != null)
            vector.add(MessageField.createMessageFieldUTF(5, ticket));
        if(groups != null)
        {
            for(int i = 0; i < groups.length; i++)
                vector.add(MessageField.createMessageFieldUTF(6, groups[i]));
        }
    }
}
