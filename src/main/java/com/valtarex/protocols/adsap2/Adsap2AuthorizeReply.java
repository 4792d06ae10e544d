package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

/**
 * Reply (command 132) to an authorize request, carrying a status (field 1, a short).
 */
public class Adsap2AuthorizeReply extends Adsap2Message
{
    protected Adsap2AuthorizeReply(Vector vector)
    {
        super(132, vector);
    }

    public boolean isValid()
    {
        if(isFieldAvailable(1))
            return true;
        Trace.logError("Adsap2AuthorizeReply.isValid", "no status field");
        return false;
    }

    public static Adsap2AuthorizeReply createAuthorizeReply(int status)
        throws ExceptionRequestFailed
    {
        Vector vector = new Vector();
        vector.add(MessageField.createMessageFieldShort(1, status));
        return new Adsap2AuthorizeReply(vector);
    }
}
