/*
 * ADSAP2 reply of command 131 holding only a status field; it is built through
 * Adsap2StatusReply.statusFields and validated like any other status reply.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

/**
 * Reply (command 131) to a preauthorize request, carrying a status (field 1, a short).
 */
public class Adsap2PreauthorizeReply extends Adsap2StatusReply
{
    protected Adsap2PreauthorizeReply(Vector vector)
    {
        super(131, vector);
    }

    public static Adsap2PreauthorizeReply createPreauthorizeReply(int status)
        throws ExceptionRequestFailed
    {
        return new Adsap2PreauthorizeReply(statusFields(status));
    }
}
