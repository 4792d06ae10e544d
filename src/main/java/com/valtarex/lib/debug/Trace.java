/*
 * Wraps one java.util.logging Logger named com.valtarex, so every call logs a tag and a message at
 * INFO, FINE or SEVERE. startLogging can add a file handler, and the other methods log whether or
 * not it was called.
 */
package com.valtarex.lib.debug;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Trace output of the protocol libraries, written through java.util.logging.
 * Each entry carries a tag (the place it comes from) and a message.
 */
public final class Trace
{
    private static final Logger logger = Logger.getLogger("com.valtarex");

    private Trace()
    {
    }

    /**
     * Starts logging; with a file name the trace is also written to that file.
     * 
     * @param logFileName
     *            the file to write to, or null for the default handlers only
     */
    public static void startLogging(String logFileName)
    {
        if (logFileName != null)
        {
            try
            {
                // The true flag appends to an existing log file instead of truncating it; if the
                // file cannot be opened, the error is logged and the default handlers keep
                // working.
                FileHandler handler = new FileHandler(logFileName, true);
                handler.setFormatter(new SimpleFormatter());
                logger.addHandler(handler);
            }
            catch (IOException e)
            {
                logError("Trace", "cannot log to " + logFileName, e);
            }
        }
    }

    /** @return true when fine trace output is logged */
    public static boolean isTraceEnabled()
    {
        // Lets callers skip building costly FINE messages when that level is filtered out.
        return logger.isLoggable(Level.FINE);
    }

    public static void logInfo(String tag, String message)
    {
        logger.log(Level.INFO, "{0}: {1}", new Object[] { tag, message });
    }

    public static void logFine(String tag, String message)
    {
        logger.log(Level.FINE, "{0}: {1}", new Object[] { tag, message });
    }

    public static void logError(String tag, String message)
    {
        logger.log(Level.SEVERE, "{0}: {1}", new Object[] { tag, message });
    }

    public static void logError(String tag, String message, Throwable t)
    {
        // The Throwable overload of Logger.log takes no parameters, so tag and message are joined
        // here instead of going through the {0}: {1} pattern.
        logger.log(Level.SEVERE, tag + ": " + message, t);
    }
}
