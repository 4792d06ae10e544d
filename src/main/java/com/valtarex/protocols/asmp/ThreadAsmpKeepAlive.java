/*
 * Sends a keep-alive request to the target about once a minute and reports the connection as lost
 * when the exchange fails. Each run builds an attribute list with an interval and a timeout, wraps
 * it in an AsmpRequest with the session's next sequence number, and sends it through the shared
 * session. It then parses the reply data read back from the same request object for a status
 * attribute. Send errors, missing or malformed replies, read exceptions and any status other than
 * NOERROR or INVALID_REQUEST all end in notifyObserverConnectionLost on the session.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class ThreadAsmpKeepAlive extends ThreadContinuous {

    /**
     * Shared session that supplies sequence numbers, sends the request, provides the timeout
     * property and receives the connection-lost notification.
     */
    final ThreadAsmpSession session;

    ThreadAsmpKeepAlive(ThreadAsmpSession session) {
        // 60 * 1000 is the period handed to ThreadContinuous, so performTask repeats with a 60000
        // gap, matching the 60 interval sent in the request.
        super(60 * 1000);
        this.session = session;
    }

    /**
     * Sends a keep-alive request and reports a lost connection when the
     * request fails or the reply is missing or unexpected.
     */
    @Override
    protected void performTask() {
        try {

            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            DataOutputStream dao = new DataOutputStream(bao);

            // construct a list of attributes, each of the form
            //
            // [1 byte] attribute id
            // [2 bytes] length of value
            // [*bytes] value
            //
            // terminated by 0xff

            int valueLength = 2;
            // With both values as two-byte fields the request is 11 bytes: id, 0x0002, 0x003C for
            // the interval, id, 0x0002, 0x0078 for the timeout, then the terminator byte.
            int interval = 60;
            int timeout = 120;

            dao.write(Asmp.KEEP_ALIVE_REQUEST_FIELD_INTERVAL);
            dao.writeShort(valueLength);
            dao.writeShort(interval);

            dao.write(Asmp.KEEP_ALIVE_REQUEST_FIELD_TIMEOUT);
            dao.writeShort(valueLength);
            dao.writeShort(timeout);
            
            dao.write(Asmp.FIELD_TERM);

            byte[] requestBytes = bao.toByteArray();

            AsmpRequest request = new AsmpRequest(requestBytes,
                    Asmp.KEEP_ALIVE_REQUEST, ThreadAsmpSession.nextSequence(session));

            Trace.logFine(STRINGS[2], STRINGS[13]);

            // The third argument is read from the session's integer properties on every run, so a
            // changed property takes effect on the next keep-alive.
            int ret = ThreadAsmpSession.sendRequest(session, request, this.session
                    .getIntProperty(STRINGS[8], STRINGS[23]));

            // Any nonzero result counts as a lost connection, and the reply is not examined.
            if (ret != 0) {
                Trace.logError(STRINGS[3], STRINGS[4]);
                String errStr = ThreadAsmpSession.bundle
                        .getString(STRINGS[21]);
                this.session.notifyObserverConnectionLost(errStr);
                return;
            }

            // The reply payload is taken from the request object that was sent, so sendRequest
            // must fill it before returning zero.
            byte[] data = request.getData();

            if (data == null) {
                Trace.logError(STRINGS[17], STRINGS[19]);
                this.session.notifyObserverConnectionLost(ThreadAsmpSession.bundle
                        .getString(STRINGS[9]));
                return;
            }

            ByteArrayInputStream bai = new ByteArrayInputStream(data);
            DataInputStream dai = new DataInputStream(bai);

            // BAD_REPLY stays in place when the reply carries no status attribute, which leads to
            // the connection-lost branch below.
            int status = AsmpErrorStatus.BAD_REPLY;

            // Reading stops only at the terminator; a reply that ends without one throws
            // EOFException from readUnsignedByte and reaches the IOException handler.
            while (true) {
                int attrib = dai.readUnsignedByte();
                if (attrib == Asmp.FIELD_TERM)
                    break;
                int valLength;
                if (attrib == Asmp.KEEP_ALIVE_REPLY_FIELD_STATUS) {
                    // The length of the status value is read and ignored, and exactly two bytes
                    // are taken as the status.
                    dai.readUnsignedShort();
                    status = dai.readUnsignedShort();
                } else {
                    valLength = dai.readUnsignedShort();

                    // Unknown attributes are skipped by reading and discarding their declared
                    // number of bytes.
                    byte[] toEmpty = new byte[valLength];
                    dai.readFully(toEmpty);

                }
            }

            Trace.logFine(STRINGS[12], STRINGS[14] + status );
            if(status == AsmpErrorStatus.NOERROR)
            {
                Trace.logFine(STRINGS[0], STRINGS[24]);
                return;
            }
            // INVALID_REQUEST is logged and tolerated like success, so the connection is kept.
            if(status == AsmpErrorStatus.INVALID_REQUEST)
            {
                Trace.logFine(STRINGS[20], STRINGS[15]);
                return;
            }
            Trace.logError(STRINGS[18], STRINGS[22]);
            this.session.notifyObserverConnectionLost(ThreadAsmpSession.bundle
                    .getString(STRINGS[7]));
            return;
        } catch (IOException x) {
            Trace.logError(STRINGS[6], STRINGS[1]);
            this.session.notifyObserverConnectionLost(ThreadAsmpSession.bundle
                    .getString(STRINGS[10]));
        } catch (ExceptionRequestFailed x) {
            Trace.logError(STRINGS[5], STRINGS[16] + x.getMessage());
            this.session.notifyObserverConnectionLost(ThreadAsmpSession.bundle
                    .getString(STRINGS[11]));
        }
    }
    /**
     * Trace labels and resource-bundle keys, built once when the class loads and indexed by
     * position in the calls above.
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
            decodeString(toKeyedChars("")) };
    /**
     * A one-character input is XORed with a fixed value; inputs of any other length come back
     * unchanged.
     */
    private static char[] toKeyedChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x63;
        }
        return chars;
    }

    /**
     * Each character is XORed with one of five values chosen by its position modulo 5, and the
     * result is interned.
     */
    private static String decodeString(char[] chars)
    {
        for (int i = 0, length = chars.length; i < length; i++)
        {
            chars[i] ^= (i % 5) == 0 ? 0x43 : (i % 5) == 1 ? 0x01
                    : (i % 5) == 2 ? 0x69 : (i % 5) == 3 ? 0x6a : 0x63;
        }
    
        return new String(chars).intern();
    }
}
