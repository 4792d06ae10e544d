/*
 * Builds and parses framed messages made of a fixed header, a body of fields and a trailer byte.
 * The header holds a start-of-frame byte, a tag string, a command byte and a big-endian body
 * length. Each field is an id byte, a two-byte big-endian size, the value bytes and a terminator
 * byte. The no-argument constructor makes an incoming packet that read fills incrementally from a
 * nonblocking channel, moving from header to body to complete, and any format error sets errorCode
 * and jumps straight to complete. The int constructor makes an outgoing packet that is already
 * complete, which addField fills and toByteArray serializes.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProxyPacket
{
    /**
     * read collects exactly this many bytes before parseHeader interprets them.
     */
    private static final int HEADER_SIZE = 10;
    private static final byte SOF_BYTE = 1;

    public static final int ERROR_NONE = 0;
    public static final int ERROR_BAD_HEADER = 1;
    public static final int ERROR_BODY_TOO_LONG = 2;
    public static final int ERROR_FIELD_TOO_LONG = 3;
    public static final int ERROR_FIELD_NOT_TERMINATED = 4;
    public static final int ERROR_BAD_TRAILER = 5;
    public static final int ERROR_EOS = 6; // premature end of stream

    private static final int STATE_INCOMPLETE_HEADER = 0;
    private static final int STATE_READING_BODY = 1;
    private static final int STATE_COMPLETE = 2;

    /**
     * Set by parseHeader, parseFields or end of stream. When it is not ERROR_NONE, the packet is
     * complete but isValid returns false.
     */
    private int errorCode = ERROR_NONE;

    private int cmd;

    /**
     * Keys are Integer ids and values are byte arrays. A repeated id replaces the earlier value,
     * so for incoming duplicates the last one wins.
     */
    private HashMap fieldStore = new HashMap();

    /**
     * This is the view used by the public accessors. The parsing constructor swaps it for a
     * read-only wrapper, so addField and removeField throw UnsupportedOperationException there,
     * while parseFields still writes to fieldStore directly.
     */
    private Map fields = fieldStore;

    /**
     * Starts complete so that packets built with the int constructor can be queried and serialized
     * immediately.
     */
    private int state = STATE_COMPLETE;

    /**
     * Holds the bytes wanted for the current stage: the header first, then the body plus trailer.
     * bytesFilled counts how many of them have arrived.
     */
    private byte[] buffer;

    private int bytesFilled = 0;
    /**
     * Text constants looked up by index for log tags, exception messages, toString pieces and the
     * header tag. Index 0 is the tag checked when parsing, and index 14 is the one written.
     */
    private static final String[] strings = {
            decrypt(toChars("")),
            decrypt(toChars("")),
            decrypt(toChars("")),
            decrypt(toChars("")),
            decrypt(toChars("")),
            decrypt(toChars("")),
            decrypt(toChars("")),
            decrypt(toChars("")),
            decrypt(toChars("")),
            /* 9 */decrypt(toChars("")),
            /* 10 */decrypt(toChars("")),
            /* 11 */decrypt(toChars("")),
            /* 12 */decrypt(toChars("")),
            /* 13 */decrypt(toChars("")),
            /* 14 */decrypt(toChars("")),
            /* 15 */decrypt(toChars("")),
            /* 16 */decrypt(toChars("")),
            /* 17 */decrypt(toChars(""))
    };

    public ProxyPacket()
    {
        state = STATE_INCOMPLETE_HEADER;
        buffer = new byte[HEADER_SIZE];
        bytesFilled = 0;
        fields = Collections.unmodifiableMap(fieldStore);
    }

    public ProxyPacket(int cmd)
    {
        this.cmd = cmd;
    }

    /**
     * Renders each field's id with its bytes in hex and trims the last two characters of the
     * joined field text. It then wraps the result with the command and error code.
     */
    public String toString()
    {
        String fieldString = "";
        Iterator i = fieldStore.keySet().iterator();
        while (i.hasNext())
        {
            Object key = i.next();
            byte[] data = (byte[]) fieldStore.get(key);
            String hexData = "";
            for (int j = 0; j < data.length; j++)
            {

                // Masking with 0xff turns a negative byte such as -1 into 255, so it prints as ff
                // rather than as a sign-extended value.
                String hexDigit = Integer.toHexString(data[j] & 0x00ff);
                if (hexDigit.length() == 1)
                {
                    hexData = hexData + "" + hexDigit;
                }
                else
                {
                    hexData = hexData + hexDigit;
                }

            }
            fieldString = fieldString + key + strings[11] + hexData + strings[9];
        }
        if (fieldString.length() > 0)
        {
            fieldString = fieldString.substring(0, fieldString.length() - 2);
        }
        return strings[13] + cmd + strings[12] + errorCode + strings[10] + fieldString + strings[8];
    }

    public boolean isValid()
    {
        return (errorCode == ERROR_NONE);
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public int getCmd()
    {
        // The getters throw while a parse is in progress, because cmd and the fields are only
        // partly set until then.
        if (isComplete() == false)
        {
            throw new UnsupportedOperationException(strings[16]);
        }
        return cmd;
    }

    public void addField(int id, byte[] data)
    {
        fields.put(new Integer(id), data);
    }

    public void removeField(int id)
    {
        fields.remove(new Integer(id));
    }

    public boolean containsField(int id)
    {
        if (isComplete() == false)
        {
            throw new UnsupportedOperationException(strings[6]);
        }
        return fields.containsKey(new Integer(id));
    }

    public byte[] getField(int id)
    {
        if (isComplete() == false)
        {
            throw new UnsupportedOperationException(strings[17]);
        }
        return (byte[]) fields.get(new Integer(id));
    }

    public Iterator getFieldIds()
    {
        if (isComplete() == false)
        {
            throw new UnsupportedOperationException(strings[7]);
        }
        return fields.keySet().iterator();
    }

    public boolean isComplete()
    {
        return (state == STATE_COMPLETE);
    }

    /**
     * May be called repeatedly as the channel becomes readable. Progress is kept in buffer and
     * bytesFilled between calls, and the method returns early when the channel has nothing to
     * read.
     */
    public void read(SocketChannel channel) throws IOException
    {
        if (isComplete())
        {
            Trace.logError(strings[4], strings[1]);
            throw new UnsupportedOperationException(strings[3]);
        }
        while (state != STATE_COMPLETE)
        {
            // Sizing the buffer to the bytes still missing means no read consumes past the current
            // stage, so bytes of a following packet stay in the channel.
            ByteBuffer buf = ByteBuffer.allocate(buffer.length - bytesFilled);
            int result = channel.read(buf);
            if (result > 0)
            {
                buf.flip();
                int length = buf.remaining();
                buf.get(buffer, bytesFilled, length);
                // For example, with a 10-byte header, a first read of 4 bytes leaves bytesFilled
                // at 4, and the next pass allocates 6.
                bytesFilled += length;
                if (bytesFilled != buffer.length)
                {
                    // Still need more bytes; stay in the current state and wait
                    // for all the requested data
                }
                else
                {
                    // We've got exactly buffer.length bytes. These are
                    // interpreted based on the current state
                    switch (state)
                    {
                    case STATE_INCOMPLETE_HEADER:
                        parseHeader();
                        break;
                    case STATE_READING_BODY:
                        parseFields();
                        break;
                    default:
                    }
                }
            }
            else if (result == -1)
            {
                Trace.logError(strings[2], strings[5]);
                errorCode = ERROR_EOS;
                // End of stream finishes the packet with ERROR_EOS instead of throwing, so callers
                // must check isValid.
                state = STATE_COMPLETE;
            }
            else
            {
                // Nothing to read right now; return and wait for more data
                return;
            }
        }
    }

    private void parseHeader()
    {
        if (buffer[0] != SOF_BYTE)
        {
            // Missing start-of-frame byte
            errorCode = ERROR_BAD_HEADER;
            state = STATE_COMPLETE;
            return;
        }

        byte[] vendorString = strings[0].getBytes();

        for (int i = 1; i < vendorString.length; i++)
        {
            if (vendorString[i - 1] != buffer[i])
            {
                errorCode = ERROR_BAD_HEADER;
                state = STATE_COMPLETE;
                return;
            }
        }

        // The command is taken as an unsigned value from 0 to 255.
        cmd = buffer[AppConstants.CMD_OFFSET] & 0x00ff;

        // Big endian ordering
        int bodyLength = 0;
        // For example, length bytes 01 00 accumulate as (1<<8)|0 = 256. Each extra byte shifts the
        // running total left by eight bits.
        for (int i = 0; i < AppConstants.RECORD_LENGTH_FIELD_LENGTH; i++)
        {
            bodyLength <<= 8;
            bodyLength |= buffer[AppConstants.RECORD_LEN_OFFSET + i] & 0x00ff;
        }

        // The length is negative only if the shifted int overflows into its sign bit. The 65535
        // cap bounds the body buffer allocated next.
        if (bodyLength < 0 || bodyLength > 65535)
        {
            errorCode = ERROR_BODY_TOO_LONG;
            state = STATE_COMPLETE;
            return; // 64k max
        }
        // The next stage wants the whole body plus trailer in one piece, so parseFields runs only
        // after every byte has arrived.
        buffer = new byte[bodyLength + AppConstants.TRAILER_LEN];
        bytesFilled = 0;
        state = STATE_READING_BODY;
    }

    private void parseFields()
    {
        // at this point the "buffer" holds the body followed by the trailer byte
        int current = 0;
        int limit = buffer.length - 1; // don't include the last byte -- that
        // should be a carriage return
        if (buffer[limit] != AppConstants.TRAILER)
        {
            errorCode = ERROR_BAD_TRAILER;
            state = STATE_COMPLETE;
            return;
        }

        while (current < limit)
        {
            // At least the id and the two size bytes must fit before the trailer. For example,
            // limit 10 and current 8 gives 11 > 10, which is an error.
            if ((current + 3) > limit)
            {
                errorCode = ERROR_FIELD_TOO_LONG;
                state = STATE_COMPLETE;
                return;
            }
            int id = buffer[current++] & 0x00ff;
            int size = ((buffer[current++] & 0x00ff) << 8) | (buffer[current++] & 0x00ff);
            // Checks that the value and its terminator fit before the trailer. For example, one
            // field with id 5 and size 2 gives a body of length 6 and a limit of 6. After the id
            // and size, current is 3, and 3+2+1 = 6 is not over the limit. The value fills indices
            // 3 and 4, the terminator sits at 5, and current ends at 6, which ends the loop.
            if ((current + size + 1) > limit)
            {
                errorCode = ERROR_FIELD_TOO_LONG;
                state = STATE_COMPLETE;
                return;
            }
            byte[] value = new byte[size];
            System.arraycopy(buffer, current, value, 0, size);
            current += size;
            // Note: violating the read only aspects of this.fields...
            fieldStore.put(new Integer(id), value);
            // The value is stored before its terminator is checked, so a packet that fails here
            // can still hold that field.
            if (buffer[current++] != (byte) AppConstants.FIELD_TERM)
            {
                errorCode = ERROR_FIELD_NOT_TERMINATED;
                state = STATE_COMPLETE;
                return;
            }
        }
        state = STATE_COMPLETE;
        // The buffer is dropped only on success. The error returns above leave it set.
        buffer = null; // No longer needed
    }


    /**
     * Serializes the body first so its length is known for the header, then reuses the same stream
     * for the header, body and trailer. Ids are written as one byte and sizes as two, so ids above
     * 255 or values over 65535 bytes lose their high bits. Field order follows HashMap iteration,
     * not insertion order.
     */
    public byte[] toByteArray()
    {
        if (state != STATE_COMPLETE)
        {
            throw new UnsupportedOperationException(strings[15]);
        }
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Uses getFieldIds and getField, so this works on parsed packets as well as built
            // ones.
            Iterator fi = getFieldIds();
            while (fi.hasNext())
            {
                int id = ((Integer) fi.next()).intValue();
                byte[] data = getField(id);
                dos.writeByte(id);
                dos.writeShort(data.length);
                dos.write(data);
                dos.writeByte(AppConstants.FIELD_TERM);
            }
            dos.close();
            byte[] body = baos.toByteArray();
            baos.reset();

            dos = new DataOutputStream(baos);

            dos.writeByte(SOF_BYTE);
            // writeBytes keeps only the low byte of each char of the tag.
            dos.writeBytes(strings[14]);
            dos.writeByte(cmd);
            dos.writeInt(body.length);
            dos.write(body);
            dos.writeByte(AppConstants.TRAILER); // carriage return
            dos.close();
            return baos.toByteArray();
        }
        catch (IOException ioe)
        {
            // ByteArrayOutputStream writes do not throw IOException, so this is reachable only
            // through DataOutputStream's declared signature.
            throw new RuntimeException(ioe);
        }
    }
    // Decodes the obfuscated string constants with a repeating XOR key
    private static char[] toChars(String _cryptStr) {		char[] out = _cryptStr.toCharArray();		if (out.length == 1) {			out[0] = (char)(out[0] ^ 2);		}		return out;	}	private static String decrypt(char[] _cryptKey) {		char[] keys = { (char) 51, (char) 117, (char) 116, (char) 56, (char) 2 };		int keyLen = 5;		int cryptKeyLen = _cryptKey.length;		char[] out = _cryptKey;		for (int i=0; i<cryptKeyLen; i++) {			out[i] = (char) (out[i] ^ keys[i%keyLen]);		}		return new String(out).intern();	}
}
