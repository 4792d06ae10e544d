/*
 * Checked exception for a request that could not be carried out, with or without a message.
 */
package com.valtarex.lib.exceptions;

/**
 * Thrown when a request could not be carried out.
 */
public class ExceptionRequestFailed extends Exception
{
    public ExceptionRequestFailed()
    {
        super();
    }

    public ExceptionRequestFailed(String message)
    {
        super(message);
    }
}
