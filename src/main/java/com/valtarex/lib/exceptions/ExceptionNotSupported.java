/*
 * Unchecked exception, without a message, for an unsupported operation.
 */
package com.valtarex.lib.exceptions;

/**
 * Thrown when an operation is not supported. Unchecked.
 */
public class ExceptionNotSupported extends RuntimeException
{
    public ExceptionNotSupported()
    {
        super();
    }
}
