/*
 * A FIFO of objects in which add wakes threads blocked in remove. Every method locks the queue
 * itself, so that same object also serves as the wait/notify monitor. The remaining methods give
 * indexed and by-value access without waiting.
 */
package com.valtarex.lib.util;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;

import java.util.LinkedList;

/**
 * A first-in first-out queue whose {@link #remove(long)} waits for an element.
 */
public class BlockingQueue
{
    private final LinkedList<Object> elements = new LinkedList<Object>();

    /** Adds an element at the end and wakes a waiting reader. */
    public synchronized void add(Object element)
    {
        elements.addLast(element);
        // notifyAll is used rather than notify because several readers may be waiting; each one
        // rechecks the queue in its own loop.
        notifyAll();
    }

    /**
     * Takes the first element, waiting for one if the queue is empty.
     * 
     * @param timeout
     *            the longest time to wait in ms, 0 to wait without end
     * @throws ExceptionNoValue
     *             when no element came within the time
     * @throws ExceptionInvalidArgument
     *             when the time is negative
     */
    public synchronized Object remove(long timeout) throws ExceptionNoValue, ExceptionInvalidArgument
    {
        if (timeout < 0)
        {
            throw new ExceptionInvalidArgument("timeout " + timeout);
        }
        // The deadline is fixed once, so after a notifyAll or a spurious wakeup the thread waits
        // only for what is left: with timeout 500 and 200 ms already gone, the next wait is 300.
        long end = System.currentTimeMillis() + timeout;
        while (elements.isEmpty())
        {
            long wait = timeout == 0 ? 0 : end - System.currentTimeMillis();
            if (timeout != 0 && wait <= 0)
            {
                throw new ExceptionNoValue();
            }
            try
            {
                wait(wait);
            }
            catch (InterruptedException e)
            {
                // The interrupt flag is set again for the caller, and the interruption is reported
                // as no value.
                Thread.currentThread().interrupt();
                throw new ExceptionNoValue();
            }
        }
        return elements.removeFirst();
    }

    public synchronized int size()
    {
        return elements.size();
    }

    public synchronized Object elementAt(int index)
    {
        return elements.get(index);
    }

    public synchronized boolean removeElement(Object element)
    {
        return elements.remove(element);
    }
}
