package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.protocols.snmp.AsnOctetString;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Facilitates sending requests to the agent.
 */
public class ThreadAsmpTx extends ThreadContinuous {
    /**
     * Initializes a newly created ThreadAsmpTx object and sets the sleep time
     * for the thread.
     * 
     * @param ipAddressString
     *            the target address, used in the thread name
     * @param out
     *            the stream the requests are written to
     */

    ThreadAsmpTx(String ipAddressString, OutputStream out) {
        super(ThreadAsmpRx.MSGLOOP_SLEEP_TIME);
        Trace.logFine(STRINGS[7], STRINGS[6]);
        setName(STRINGS[8] + ipAddressString + "");
        output = out;
    }

    /**
     * Puts the request in a queue to be sent.
     * 
     * @param request
     *            the request to be queued
     * @throws IOException
     *             if the transmitter is no longer running
     */
    void enqueue(AsmpRequest request) throws IOException {
        if (running) {
            queue.add(request);
        } else {
            throw new IOException();
        }
    }

    /**
     * Takes the next queued request and writes it to the target device.
     */
    protected void performTask() {
        // Pull the next request out of the queue.

        AsmpRequest request = null;

        try {
            request = (AsmpRequest) queue.remove(1000);

            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            DataOutputStream dao = new DataOutputStream(bao);

            // construct a request of the form
            //
            // <SOH> <magic> <seq> <cmd> <length> <data> <CR>
            //
            // * seq is a 2 byte unsigned integer
            // * cmd is a 1 byte unsigned integer
            // * length is a 4 byte integer

            dao.writeByte(Asmp.SOH); // Start of Heading
            dao.writeBytes(STRINGS[3]);
            dao.writeShort(request.getSequence()); // Sequence Number
            dao.writeByte(request.getCommandID()); // Command Number

            byte[] data = request.getData();

            dao.writeInt(data.length); // data follows after length
            dao.write(data); // data
            dao.writeByte(Asmp.TERMINATOR); // EOL/CR

            byte[] txData = bao.toByteArray();

            AsnOctetString octData = new AsnOctetString(data);
            Trace.logFine(STRINGS[1], STRINGS[0] + octData.getStringValue());
            output.write(txData);
            output.flush();

        } catch (ExceptionInvalidArgument ex) {
            Trace.logError(STRINGS[2], ex.getMessage());
        } catch (ExceptionNoValue ex) {
        } catch (IOException iox) {
            Trace.logError(STRINGS[5], STRINGS[4] + iox.getMessage());
            output = null;
            running = false;
            stopThread();
        }
    }

    protected void cleanup() {
        try {
            Trace.logFine(STRINGS[10], STRINGS[9]);
        } catch (Exception e) {
        }
    }

    private BlockingQueue  queue   = new BlockingQueue();
    private volatile boolean running = true;
    private OutputStream   output  = null;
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
            decodeString(toKeyedChars("")) };
    private static char[] toKeyedChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x68;
        }
        return chars;
    }

    private static String decodeString(char[] chars)
    {
        for (int i = 0, length = chars.length; i < length; i++)
        {
            chars[i] ^= (i % 5) == 0 ? 0x53 : (i % 5) == 1 ? 0x36
                    : (i % 5) == 2 ? 0x16 : (i % 5) == 3 ? 0x7b : 0x68;
        }
    
        return new String(chars).intern();
    }
}
