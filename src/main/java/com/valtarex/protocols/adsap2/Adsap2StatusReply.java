/*
 * Base for ADSAP2 replies whose content is a single short status in field 1. Subclasses pass their
 * command id and use statusFields to build the field list, while the factories for commands 129
 * and 130 live here directly.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

/**
 * Reply carrying a status (field 1, a short): command 129 answers a set
 * certificates request, command 130 a clear certificates request; the
 * preauthorize and authorize replies carry theirs the same way.
 */
public class Adsap2StatusReply extends Adsap2Message
{
    protected Adsap2StatusReply(int commandId, Vector vector)
    {
        super(commandId, vector);
    }

    public boolean isValid()
    {
        if(isFieldAvailable(1))
            return true;
        // Using the runtime class name makes the log tag name the subclass, such as
        // Adsap2AuthorizeReply.
        Trace.logError(getClass().getSimpleName() + ".isValid", "no status field");
        return false;
    }

    public static Adsap2StatusReply createSetCertificatesReply(int status)
        throws ExceptionRequestFailed
    {
        return new Adsap2StatusReply(129, statusFields(status));
    }

    public static Adsap2StatusReply createClearCertificatesReply(int status)
        throws ExceptionRequestFailed
    {
        return new Adsap2StatusReply(130, statusFields(status));
    }

    // the fields of a reply: the status alone
    protected static Vector statusFields(int status)
        throws ExceptionRequestFailed
    {
        Vector vector = new Vector();
        // The int status is stored in a short field.
        vector.add(MessageField.createMessageFieldShort(1, status));
        return vector;
    }
}
