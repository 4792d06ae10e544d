/*
 * Base for worker threads that repeat performTask with an optional pause between passes.
 * stopThread clears a volatile flag and interrupts a sleep, and run always ends in cleanup,
 * whether it stops through the flag, an interrupt or an exception thrown by performTask.
 */
package com.valtarex.lib.util;

/**
 * A thread that calls {@link #performTask()} over and over, sleeping the
 * given time between calls, until it is stopped; then {@link #cleanup()} runs.
 */
public abstract class ThreadContinuous extends Thread
{
    private final long sleepTime;
    private volatile boolean running = true;

    /**
     * @param sleepTime
     *            time in ms to sleep after each task, 0 for none
     */
    public ThreadContinuous(long sleepTime)
    {
        this.sleepTime = sleepTime;
    }

    /** One pass of the thread's work. */
    protected abstract void performTask();

    /** Called once when the thread ends. */
    protected void cleanup()
    {
    }

    public void run()
    {
        try
        {
            while (running)
            {
                performTask();
                // The flag is checked again after the task, so a stop requested during the task
                // ends the loop without sleeping first.
                if (running && sleepTime > 0)
                {
                    Thread.sleep(sleepTime);
                }
            }
        }
        catch (InterruptedException e)
        {
            // stopped while sleeping
        }
        finally
        {
            running = false;
            cleanup();
        }
    }

    /** Asks the thread to stop after its current task. */
    public void stopThread()
    {
        running = false;
        // When performTask itself calls stopThread, the thread does not interrupt itself; the
        // cleared flag alone ends the loop.
        if (Thread.currentThread() != this)
        {
            interrupt();
        }
    }

    /**
     * Stops the thread and waits for it to end.
     * 
     * @param timeout
     *            the longest time to wait in ms
     */
    public void stopThreadAndWait(long timeout) throws InterruptedException
    {
        stopThread();
        // A thread joining itself would only block on itself, so the wait is skipped in that case.
        if (Thread.currentThread() != this)
        {
            join(timeout);
        }
    }
}
