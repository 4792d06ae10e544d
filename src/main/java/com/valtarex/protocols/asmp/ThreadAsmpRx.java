/*
 * Runs a receive loop that reads one framed ASMP message per performTask call from the target's
 * input stream and puts it on a queue that nextRequest drains. A frame is SOH, a signature of
 * SIGNATURE_FIELD_LENGTH bytes, a two-byte unsigned sequence, a one-byte command, a four-byte
 * length, the data and a terminator byte. A frame that fails a check is dropped with the bytes
 * already read, and the next call scans byte by byte for SOH again. On any exception the session's
 * observer is told the connection was lost, and the thread stops and clears its state. The
 * exception is a backward-compatible SSL session whose setup is not yet complete, which keeps the
 * thread reading.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.protocols.snmp.AsnOctetString;

import java.io.DataInputStream;
import java.util.ResourceBundle;

/**
 * Thread that continuously listens to an input connection from the target
 * device.
 */
public class ThreadAsmpRx extends ThreadContinuous {
    /**
     * Sleep time passed to ThreadContinuous.
     */
    public static final long MSGLOOP_SLEEP_TIME       = 5L;

    private int num;

    ThreadAsmpRx(ThreadAsmpSession session, DataInputStream input) {
        super(MSGLOOP_SLEEP_TIME);
        Trace.logFine(STRINGS[2], STRINGS[1]);
        // The thread name includes the session's target address, so each connection's receiver can
        // be told apart.
        setName(STRINGS[0] + session.getTargetAddress().toString() + "");
        num = 0;
        this.input = input;
        this.session = session;
        connected = true;
    }

    /**
     * Retrieves the next request
     * 
     * 
     * @return an AsmpRequest received from the target device
     * @throws ExceptionNoValue
     *             if no request could be taken from the queue
     */
    AsmpRequest nextRequest() throws ExceptionNoValue {
        AsmpRequest request = null;
        try {
            // Waits on the queue with a timeout of 1000. ExceptionNoValue from remove passes
            // straight to the caller, while an invalid-argument failure is logged and turned into
            // ExceptionNoValue.
            request = (AsmpRequest) queue.remove(1000);
        } catch (ExceptionInvalidArgument ex) {
            Trace.logError(STRINGS[45], ex.getMessage(), ex);
            throw new ExceptionNoValue();
        }
        return request;
    }

    /**
     * Reads one framed message from the target device and adds it to the
     * request queue. On a read error the observer is told that the connection
     * was lost and the thread is stopped.
     */
    protected void performTask() {
        try {
            Trace.logFine(STRINGS[30], STRINGS[11]);
            // A byte other than SOH is discarded and the task returns, so repeated calls skip
            // stray bytes one at a time until a frame start appears.
            int start = input.readByte();

            if (start != Asmp.SOH) { // Start of Heading

                return;
            } else {
                Trace.logFine(STRINGS[39], STRINGS[43]);
            }

            Trace.logFine(STRINGS[33], STRINGS[25]);
            byte[] magic = new byte[Asmp.SIGNATURE_FIELD_LENGTH];
            this.input.readFully(magic, 0, magic.length);
            String mag = new String(magic);
            Trace.logFine(STRINGS[19], STRINGS[31] + mag);

            // The signature is compared ignoring case; on a mismatch the SOH and signature bytes
            // are already consumed and the frame is abandoned.
            if (!mag.equalsIgnoreCase(STRINGS[32])) {
                Trace.logError(STRINGS[20], STRINGS[18]);

                return;
            }

            Trace.logFine(STRINGS[12], STRINGS[38]);
            // read sequence number
            int sequence = input.readUnsignedShort();
            Trace.logFine(STRINGS[15], STRINGS[42] + sequence);

            // read command
            Trace.logFine(STRINGS[26], STRINGS[8]);
            int command = input.readUnsignedByte();
            Trace.logFine(STRINGS[37], STRINGS[23] + command);

            Trace.logFine(STRINGS[28], STRINGS[27]);
            // read length
            int length = input.readInt();
            Trace.logFine(STRINGS[44], STRINGS[24] + length);

            // The length is checked before the buffer is allocated, so an oversized length never
            // reaches new byte[length]; its data bytes stay in the stream and are scanned for SOH
            // by later calls.
            if (length > Asmp.MAX_SIZE) {
                Trace.logError(STRINGS[10], STRINGS[29]);
                return;
            }

            Trace.logFine(STRINGS[14], STRINGS[40]);
            byte[] data = new byte[length];
            // readFully blocks until all length bytes arrive or throws EOFException, which reaches
            // the catch below.
            this.input.readFully(data, 0, data.length);

            Trace.logFine(STRINGS[16], STRINGS[7]);

            Trace.logFine(STRINGS[6], STRINGS[34]);
            int end = this.input.readByte();

            // A wrong terminator drops the whole frame even though its data was read completely,
            // so nothing is queued.
            if (end != Asmp.TERMINATOR) { // CR
                Trace.logError(STRINGS[41], STRINGS[5] + end);
                return;
            }

            Trace.logFine(STRINGS[21], STRINGS[22]);

            // construct the request
            AsmpRequest request = new AsmpRequest(data, command, sequence);

            // The data is converted to a string only for the trace line that follows; the queued
            // request keeps the raw bytes.
            AsnOctetString octDataString = new AsnOctetString(data);

            String dataString = octDataString.getStringValue();
            Trace.logFine(STRINGS[9], STRINGS[35] + dataString);

            // add the request to the response queue
            queue.add(request);

        } catch (Exception e) {
            // Every exception lands here, including end of stream and exceptions from the queue or
            // the string conversion.
            Trace.logFine(STRINGS[17], STRINGS[36] + e.getMessage());
            session.notifyObserverConnectionLost(bundle.getString(STRINGS[13]));

            // For a backward-compatible SSL session whose setup is not complete, the method
            // returns without stopping, so the loop keeps reading and notifies the observer again
            // on each further failure.
            if (session.isSslConnection()) {

                if (session.isBackwardCompatible()) {

                    // keep the thread running until session setup is complete
                    if (!session.isSessionSetupComplete())

                        return;
                }
            }

            // Clearing the fields makes isConnected report false once the thread has been told to
            // stop.
            input = null;
            connected = false;
            stopThread();
        }
    }

    /**
     * Only logs, and swallows any exception from the trace call so shutdown continues.
     */
    protected void cleanup() {
        try {
            Trace.logFine(STRINGS[3], STRINGS[4]);
        } catch (Exception e) {
        }

    }

    /**
     * True from construction until a read failure takes the stopping path in performTask.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Filled only by performTask on the receive thread and emptied by nextRequest on the
     * consumer's thread.
     */
    private BlockingQueue     queue     = new BlockingQueue();
    private DataInputStream   input     = null;
    private boolean           connected = false;
    private ThreadAsmpSession session   = null;
    /**
     * Shared by all instances and loaded once in the static block; it supplies the connection-lost
     * message passed to the observer.
     */
    static ResourceBundle     bundle;
    static {
        bundle = ResourceBundle.getBundle(decodeString(toKeyedChars("")));
    }
    /**
     * Trace labels, the expected signature and the bundle key, built once at class load and
     * indexed by position in the code above.
     */
    private static final String[] STRINGS = { decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")) };
    /**
     * Only a one-character input is changed, by an XOR with a fixed value.
     */
    private static char[] toKeyedChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x40;
        }
        return chars;
    }

    /**
     * XORs each character with one of five values chosen by its index modulo 5 and interns the
     * result.
     */
    private static String decodeString(char[] chars)
    {
        for (int i = 0, length = chars.length; i < length; i++)
        {
            chars[i] ^= (i % 5) == 0 ? 0x6f : (i % 5) == 1 ? 0x38
                    : (i % 5) == 2 ? 0x49 : (i % 5) == 3 ? 0x55 : 0x40;
        }
    
        return new String(chars).intern();
    }
}
