/*
 * Checks the calling thread and logs an error when it is the AWT event dispatch thread; a fresh
 * IllegalStateException supplies the stack trace, and nothing is thrown.
 */
package com.valtarex.lib.debug;

import java.awt.EventQueue;

/**
 * Run-time checks of the calling thread.
 */
public final class Assert
{
    private Assert()
    {
    }

    /**
     * Logs an error when called on the AWT event dispatch thread, where
     * blocking network work must not run.
     */
    public static void isNotEventDispatchThread()
    {
        if (EventQueue.isDispatchThread())
        {
            Trace.logError("Assert", "called on the event dispatch thread", new IllegalStateException());
        }
    }
}
