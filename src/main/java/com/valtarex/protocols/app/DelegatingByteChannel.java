/*
 * Wraps another ByteChannel and forwards each read, write, isOpen and close call unchanged to it,
 * returning its results and propagating its exceptions. It keeps no state beyond the wrapped
 * channel.
 */
package com.valtarex.protocols.app;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

final class DelegatingByteChannel implements ByteChannel
{
    final ByteChannel channel;

    DelegatingByteChannel(ByteChannel channel)
    {
        this.channel = channel;
    }

    public int write(ByteBuffer src) throws IOException
    {
        return channel.write(src);
    }

    public int read(ByteBuffer dst) throws IOException
    {
        return channel.read(dst);
    }

    public boolean isOpen()
    {
        return channel.isOpen();
    }

    public void close() throws IOException
    {
        channel.close();
    }
}
