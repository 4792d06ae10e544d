/*
 * Ties a nonblocking SocketChannel to a Selector key and owns the buffers that carry its traffic.
 * Other threads queue outgoing data with write, which takes the pendingWrites lock, then wakes the
 * selector and updates interest under the owner's lock. The selector thread calls handle when the
 * key is ready, and handle writes first, then reads. OP_READ and OP_WRITE interest is recomputed
 * from buffer state after each step: reading pauses while the read buffer is full, and writing is
 * requested only while writeBuffer has bytes left.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

public class SocketAttachment
{
    /**
     * Kept in read mode between calls. doRead compacts it to append new bytes, then flips it back
     * for the consumer.
     */
    private ByteBuffer readBuffer;
    private ByteBuffer baseWriteBuffer;
    /**
     * Points either at baseWriteBuffer or at the queued buffer currently draining. It is switched
     * under the pendingWrites lock.
     */
    private ByteBuffer writeBuffer;
    
    /**
     * Holds wrapped byte arrays waiting behind writeBuffer, in the order write received them.
     */
    private LinkedList pendingWrites = new LinkedList();

    SocketChannel channel;
    SelectionKey key;
    private Object owner;    
    private static final String[] strings = {
        /* 0 */decrypt(toChars("")),
        /* 1 */decrypt(toChars("")),
        /* 2 */decrypt(toChars("")),
        /* 3 */decrypt(toChars("")),
        /* 4 */decrypt(toChars("")),
        /* 5 */decrypt(toChars("")),
        /* 6 */decrypt(toChars("")),
        /* 7 */decrypt(toChars("")),
        /* 8 */decrypt(toChars(""))
	};

    public SocketAttachment(SocketChannel channel, 
    		                Selector selector, 
    		                Object owner, 
    		                ByteBuffer readBuffer, 
    		                ByteBuffer writeBuffer) 
    throws IOException
    {
        // This must come before register, since a Selector accepts only nonblocking channels.
        channel.configureBlocking(false);

        this.channel = channel;   
        this.readBuffer = readBuffer;
        this.baseWriteBuffer = writeBuffer;
        this.writeBuffer = this.baseWriteBuffer;
        this.owner = owner;

        register(selector);
    }
    
    void register(Selector selector) throws IOException
    {
        Trace.logInfo(strings[5], strings[3] + channel + " " + selector + " " + key);
        // Cancels any earlier key so the channel can move to the new selector. Failures while
        // cancelling are ignored.
        if (key != null)
        {
            try
            {
                key.cancel();
            }
            catch (Exception ex)
            {
                // ignore
            }
        }
        // Registers with no interest and this object attached, then sets interest from the current
        // buffers.
        key = channel.register(selector, 0, this);
        Trace.logInfo(strings[6], strings[4] + channel + " " + key);
        updateReadInterest();
        updateWriteInterest();        
    }
    
    /**
     * Each step has its own try, so a failure while detaching or cancelling still lets the channel
     * close.
     */
    public void close()
    {
        try
        {
            key.attach(null);
        }
        catch (Exception ignore) {}

        readBuffer = null;
        baseWriteBuffer = null;
        writeBuffer = null;
        
        try
        {
            key.cancel();
        }
        catch (Exception ignore) {}
        
        try
        {
            channel.close();
        }
        catch (Exception ignore) {}
    }
 
    public void write(byte[] data)
    {
        // Queue the data under the pendingWrites lock
        synchronized (pendingWrites)
        {
            pendingWrites.addLast(ByteBuffer.wrap(data));
            // The new data becomes writeBuffer at once only when the queue was empty and the base
            // buffer is drained. Otherwise it waits until doWrite reaches it.
            if (pendingWrites.size() == 1)
            {
                // We were previously empty; so we need to set up the
                // writeBuffer
                if (writeBuffer == baseWriteBuffer && baseWriteBuffer.hasRemaining() == false)
                {
                    writeBuffer = (ByteBuffer) pendingWrites.removeFirst();                    
                }
            }
        }

        // Wake the selector and update write interest while holding the
        // owner's lock
        synchronized (owner)
        {
            // The wakeup lets a thread blocked in select see the new write interest.
            key.selector().wakeup();
            try
            {
                updateWriteInterest();
            }
            catch (CancelledKeyException cke)
            {
                // The key may already have been cancelled; log and continue
                Trace.logError(strings[8], strings[7], cke);                   
            }
        }

    }
    
    final void updateWriteInterest()
    {
        if (writeBuffer.hasRemaining())
        {
            key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
        }
        else
        {
            key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
        }        
    }

    /**
     * In read mode, position 0 with the limit at capacity means the buffer is full of unconsumed
     * bytes, so reading pauses until the consumer drains it. A freshly allocated buffer looks the
     * same, so callers that want reads must pass one already flipped to empty.
     */
    final void updateReadInterest()
    {
        if (readBuffer.limit() == readBuffer.capacity() &&
            readBuffer.position() == 0)
        {
            key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
        }
        else
        {
            key.interestOps(key.interestOps() | SelectionKey.OP_READ);
        }                
    }
    
    ByteBuffer getReadBuffer()
    {
        return readBuffer;
    }
    
    ByteBuffer getBaseWriteBuffer()
    {
        return baseWriteBuffer;
    }
    
    void setReadBuffer(ByteBuffer newReadBuffer)
    {
        readBuffer = newReadBuffer;
    }
    
    void setBaseWriteBuffer(ByteBuffer newWriteBuffer)
    {
        // We need to acquire the pendingWrites lock, since write() may also
        // be changing writeBuffer
        synchronized (pendingWrites)
        {
            ByteBuffer oldBaseWriteBuffer = baseWriteBuffer;
            baseWriteBuffer = newWriteBuffer;
            // If the old base buffer was the current one, switch to the new one
            if (oldBaseWriteBuffer == writeBuffer)
            {
                writeBuffer = baseWriteBuffer;
            }
        }
    }

    void doWrite() throws IOException
    {
        if ((key.readyOps() & SelectionKey.OP_WRITE) != 0)
        {
            // no, we don't care if it all goes out or not, in the name of
            // fairness.
            int written = channel.write(writeBuffer);

            // Keeps writing while each call moves more than 1024 bytes. For example, writes of
            // 4000 and then 800 bytes stop after the second call, and a full socket buffer
            // returning 0 stops at once.
            while (written > 1024)
            {
               written = channel.write(writeBuffer);
            }
            
            if (writeBuffer.hasRemaining() == false)
            {
                // must synchronize on pendingWrites, as other threads may be
                // adding to the list
                synchronized (pendingWrites)
                {
                    // At most one buffer switch happens per call; the next buffer starts draining
                    // on a later ready event.
                    if (pendingWrites.size() == 0)
                    {
                        writeBuffer = baseWriteBuffer;
                    }
                    else
                    {
                        writeBuffer = (ByteBuffer) pendingWrites.removeFirst();
                    }
                }
            }

            updateWriteInterest();
        }
    }

    void doRead() throws IOException
    {
        if ((key.readyOps() & SelectionKey.OP_READ) != 0)
        {
            readBuffer.compact();
            int readCount = channel.read(readBuffer);
            // End of stream is raised as an IOException so the caller tears the connection down.
            if (readCount == -1)
            {
                Trace.logError(strings[0], strings[2]);
                throw new IOException(strings[1]);
            }
            // just in case we have gobs and gobs of data -- but we don't want
            // to hang around waiting for too long (loop around, don't block)
            while (readCount > 1024)
            {
               readCount = channel.read(readBuffer);
            }
            readBuffer.flip();
            updateReadInterest();
        }
    }

    /**
     * Write runs before read. Each checks readyOps itself, so this only acts on readiness the
     * selector has already reported for the key.
     */
    void handle() throws IOException
    {
        doWrite();
        doRead();
    }
    // Decodes the obfuscated string constants with a repeating XOR key
    private static char[] toChars(String _cryptStr) {		char[] out = _cryptStr.toCharArray();		if (out.length == 1) {			out[0] = (char)(out[0] ^ 89);		}		return out;	}	private static String decrypt(char[] _cryptKey) {		char[] keys = { (char) 84, (char) 9, (char) 89, (char) 65, (char) 89 };		int keyLen = 5;		int cryptKeyLen = _cryptKey.length;		char[] out = _cryptKey;		for (int i=0; i<cryptKeyLen; i++) {			out[i] = (char) (out[i] ^ keys[i%keyLen]);		}		return new String(out).intern();	}
}
