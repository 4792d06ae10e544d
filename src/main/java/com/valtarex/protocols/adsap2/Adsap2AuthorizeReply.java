/*
 * ADSAP2 reply of command 132 whose only field is the status; it reuses the status-field building
 * and validation of Adsap2StatusReply.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

/**
 * Reply (command 132) to an authorize request, carrying a status (field 1, a short).
 */
public class Adsap2AuthorizeReply extends Adsap2StatusReply
{
    protected Adsap2AuthorizeReply(Vector vector)
    {
        super(132, vector);
    }

    public static Adsap2AuthorizeReply createAuthorizeReply(int status)
        throws ExceptionRequestFailed
    {
        return new Adsap2AuthorizeReply(statusFields(status));
    }
}
