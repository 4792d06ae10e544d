/*
 * Checked exception for an argument that is not valid, carrying a message.
 */
package com.valtarex.lib.exceptions;

/**
 * Thrown when an argument is not valid.
 */
public class ExceptionInvalidArgument extends Exception
{
    public ExceptionInvalidArgument(String message)
    {
        super(message);
    }
}
