/*
 * Checks that a transmitter thread whose stream fails on every write ends by itself while requests
 * are still queued, and that no exception escapes the thread.
 */
package com.valtarex.protocols.asmp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class ThreadAsmpTxTest {
    @Test
    void failedWriteStopsTheTransmitterWithQueuedRequests() throws Exception {
        // Every byte written throws, so the first request sent already fails.
        ThreadAsmpTx tx = new ThreadAsmpTx("test", new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("broken");
            }
        });
        AtomicReference<Throwable> uncaught = new AtomicReference<>();
        // Set before start, so any exception leaving the thread's run method is captured.
        tx.setUncaughtExceptionHandler((t, e) -> uncaught.set(e));
        tx.enqueue(new AsmpRequest(new byte[] { (byte) Asmp.FIELD_TERM }, 1, 1));
        tx.enqueue(new AsmpRequest(new byte[] { (byte) Asmp.FIELD_TERM }, 1, 2));
        tx.start();
        tx.join(5000);
        assertFalse(tx.isAlive());
        assertNull(uncaught.get());
    }
}
