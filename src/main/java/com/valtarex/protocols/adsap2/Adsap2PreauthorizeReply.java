package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

/**
 * Reply (command 131) to a preauthorize request, carrying a status (field 1, a short).
 */
public class Adsap2PreauthorizeReply extends Adsap2Message
{
    protected Adsap2PreauthorizeReply(Vector vector)
    {
        super(131, vector);
    }

    public boolean isValid()
    {
        if(isFieldAvailable(1))
            return true;
        Trace.logError("Adsap2PreauthorizeReply.isValid", "no status field");
        return false;
    }

    public static Adsap2PreauthorizeReply createPreauthorizeReply(int status)
        throws ExceptionRequestFailed
    {
        Vector vector = new Vector();
        vector.add(MessageField.createMessageFieldShort(1, status));
        return new Adsap2PreauthorizeReply(vector);
    }
}
