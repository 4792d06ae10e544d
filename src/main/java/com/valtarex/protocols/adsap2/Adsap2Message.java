/*
 * Represents one ADSAP2 message as a command id plus an ordered list of MessageField entries, and
 * converts it to and from a framed byte form. toByteArray writes a start byte 1, a protocol tag,
 * the command id byte, a four-byte record length from getRecordLength, then each field as id byte,
 * two-byte length and data, a 0xFF marker when fields exist, and a final byte 13. readMessage
 * checks the same frame on input, splits the record into fields and hands them to createMessage,
 * which picks the subclass by command id. The typed getters find a field by id and throw
 * ExceptionRequestFailed when it is absent or cannot be read as the requested type.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.snmp.AsnObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

public class Adsap2Message implements InterfaceAdsap2
{
	/**
	 * Static, so shared by every instance and thread. When true, getRecordLength, toByteArray and
	 * readMessage each stop after the first field. Because getRecordLength and toByteArray follow
	 * the same rule, the length that is written still matches the fields that are written.
	 */
	public static boolean breakAfterFirst = false;
    /**
     * Set once in the constructor. getCommandId returns it, and toByteArray writes its low eight
     * bits.
     */
    private int m_nCommandId = 0;
    /**
     * Holds the fields in insertion order and is never null after construction. Lookups scan it
     * from front to back, so when two fields share an id the first one wins.
     */
    private Vector m_fields = null;
    /**
     * Log texts for the Trace calls, built once at class load by passing each literal through
     * xorStringToChars and then xorCharsToString. Callers reach them only by index. Index 12 is
     * also the protocol tag written by toByteArray, and index 27 is the tag that readMessage
     * compares against.
     */
    private static final String lookupStrings[] = {
        xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars(""))
    };

    /**
     * A null field list becomes an empty Vector, so the other methods can enumerate m_fields
     * without null checks. A non-null Vector is stored by reference, so later changes by the
     * caller show in this message.
     */
    protected Adsap2Message(int commandId, Vector fields)
    {
        m_nCommandId = commandId;
        m_fields = fields;
        if(m_fields == null)
            m_fields = new Vector();
    }

    public int getCommandId()
    {
        return m_nCommandId;
    }

    /**
     * Counts the bytes of the record section: each field costs three header bytes plus its data.
     * For example, fields holding 4 and 2 bytes give (4+3)+(2+3)=12, plus 1 for the marker, so 13.
     * With no fields the result is 0 and no marker is counted, which matches toByteArray writing
     * 0xFF only when fields exist.
     */
    public int getRecordLength()
    {
        int length = 0;
        MessageField messagefield;
        for(Enumeration enumeration = m_fields.elements(); enumeration.hasMoreElements();)            
        {
        	messagefield = (MessageField)enumeration.nextElement();            
            // field id byte + 2 length bytes + data
            length += messagefield.getFieldData().length + 1 + 2;              
            if( breakAfterFirst )
        		break;
        }

        // terminating 0xFF marker after the fields
        if(length != 0)
            length++;
        return length;
    }

    /**
     * Linear scan by field id; returns false when the field list is empty.
     */
    public boolean isFieldAvailable(int fieldId)
    {
        MessageField messagefield = null;
        Enumeration enumeration = m_fields.elements();
        do
        {
            if(!enumeration.hasMoreElements())
                break;
            messagefield = (MessageField)enumeration.nextElement();
            if(messagefield.getFieldId() != fieldId)
                continue;
            return true;
        } while(true);
        return false;
    }

    public int getNumberOfFields()
    {
        return m_fields.size();
    }

    /**
     * Returns the first field with the given id, or null when none matches. Each typed getter
     * below relies on that null to raise its error.
     */
    private MessageField findField(int fieldId)
    {
        MessageField messagefield = null;
        for(Enumeration enumeration = m_fields.elements(); enumeration.hasMoreElements();)
        {
            messagefield = (MessageField)enumeration.nextElement();
            if(messagefield.getFieldId() == fieldId)
                return messagefield;
        }
        return null;
    }

    /**
     * The value comes from MessageField.getShort. A missing field and a null conversion result are
     * both logged and turned into ExceptionRequestFailed, so callers never receive null. Each
     * getter below repeats the same two-step pattern.
     */
    public int getFieldDataShort(int fieldId)
        throws ExceptionRequestFailed
    {
        MessageField messagefield = findField(fieldId);
        
    	if( null == messagefield )
        {
            Trace.logError(lookupStrings[24], lookupStrings[26] + fieldId);
            throw new ExceptionRequestFailed();
        }
        Short value = messagefield.getShort();
        if( null == value )
        {
            Trace.logError(lookupStrings[25], lookupStrings[23]);
            throw new ExceptionRequestFailed();
        } else
        {
            return value.intValue();
        }
    }

    /**
     * Same lookup and conversion steps as getFieldDataShort, returning the field as a long.
     */
    public long getFieldDataLong(int fieldId)
        throws ExceptionRequestFailed
    {
        MessageField messagefield = findField(fieldId);

        if( null == messagefield )
        {
            Trace.logError(lookupStrings[20], lookupStrings[17] + fieldId);
            throw new ExceptionRequestFailed();
        }

        Long value = messagefield.getLong();
        if(value == null)
        {
            Trace.logError(lookupStrings[19], lookupStrings[18]);
            throw new ExceptionRequestFailed();
        } else
        {
            return value.longValue();
        }
    }

    /**
     * Returns the field's Byte widened to int, and the widening keeps the sign of the byte.
     */
    public int getFieldDataByte(int fieldId)
        throws ExceptionRequestFailed
    {
        MessageField messagefield = findField(fieldId);
        if(messagefield == null)
        {
            Trace.logError(lookupStrings[8], lookupStrings[6] + fieldId);
            throw new ExceptionRequestFailed();
        }
        Byte value = messagefield.getByte();
        if(value == null)
        {
            Trace.logError(lookupStrings[7], lookupStrings[9]);
            throw new ExceptionRequestFailed();
        } else
        {
            return value.intValue();
        }
    }

    /**
     * Returns the string from MessageField.getUTF and never returns null.
     */
    public String getFieldDataUTF(int fieldId)
        throws ExceptionRequestFailed
    {
        MessageField messagefield = findField(fieldId);
        if(messagefield == null)
        {
            Trace.logError(lookupStrings[75], lookupStrings[73] + fieldId);
            throw new ExceptionRequestFailed();
        }
        String value = messagefield.getUTF();
        if(value == null)
        {
            Trace.logError(lookupStrings[76], lookupStrings[74]);
            throw new ExceptionRequestFailed();
        } else
        {
            return value;
        }
    }

    /**
     * Throws rather than returning null when the field is absent or yields no certificate.
     */
    public X509Certificate getFieldDataX509Cert(int fieldId)
        throws ExceptionRequestFailed
    {
        MessageField messagefield = findField(fieldId);
        if(messagefield == null)
        {
            Trace.logError(lookupStrings[70], lookupStrings[72] + fieldId);
            throw new ExceptionRequestFailed();
        }
        X509Certificate x509certificate = messagefield.getX509Cert();
        if(x509certificate == null)
        {
            Trace.logError(lookupStrings[71], lookupStrings[69]);
            throw new ExceptionRequestFailed();
        } else
        {
            return x509certificate;
        }
    }

    /**
     * The key comes from MessageField.getRSAPublicKey. An absent field and a null result both end
     * in ExceptionRequestFailed.
     */
    public PublicKey getFieldDataPublicKey(int fieldId)
        throws ExceptionRequestFailed
    {
        MessageField messagefield = findField(fieldId);
        if(messagefield == null)
        {
            Trace.logError(lookupStrings[13], lookupStrings[15] + fieldId);
            throw new ExceptionRequestFailed();
        }
        PublicKey publickey = messagefield.getRSAPublicKey();
        if(publickey == null)
        {
            Trace.logError(lookupStrings[14], lookupStrings[16]);
            throw new ExceptionRequestFailed();
        } else
        {
            return publickey;
        }
    }

    /**
     * Same pattern, using MessageField.getPrivateKey.
     */
    public PrivateKey getFieldDataPrivateKey(int fieldId)
        throws ExceptionRequestFailed
    {
        MessageField messagefield = findField(fieldId);
        if(messagefield == null)
        {
            Trace.logError(lookupStrings[5], lookupStrings[4] + fieldId);
            throw new ExceptionRequestFailed();
        }
        PrivateKey privatekey = messagefield.getPrivateKey();
        if(privatekey == null)
        {
            Trace.logError(lookupStrings[2], lookupStrings[3]);
            throw new ExceptionRequestFailed();
        } else
        {
            return privatekey;
        }
    }

    /**
     * Default for types that pair with no reply: every reply is rejected. Request subclasses such
     * as Adsap2PreauthorizeRequest override it to check the reply's command id.
     */
    public boolean isReplyValid(Adsap2Message adsap2message)
    {
        Trace.logInfo(lookupStrings[0], lookupStrings[1]);
        return false;
    }

    /**
     * Default that accepts any message; subclasses override it to require their own fields.
     */
    public boolean isValid()
    {
        Trace.logInfo(lookupStrings[78], lookupStrings[77]);
        return true;
    }

    /**
     * Serializes in the layout readMessage expects. Example with one field, id 1, holding 4 bytes:
     * 1, the tag bytes, the command id, int 8, then 1, short 4, the 4 data bytes, 0xFF and 13.
     * Returns null instead of throwing if the stream reports an IOException.
     */
    public byte[] toByteArray()
    {
        ByteArrayOutputStream bytearrayoutputstream;
        DataOutputStream dataoutputstream;
        bytearrayoutputstream = new ByteArrayOutputStream();
        dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            MessageField messagefield;            
            dataoutputstream.writeByte(1);
            // writeBytes keeps only the low byte of each char. readMessage reads exactly six tag
            // bytes, so a round trip needs this entry to be six single-byte characters.
            dataoutputstream.writeBytes(lookupStrings[12]);
            // Only the low eight bits of the id are written. readMessage reads them back unsigned,
            // so only ids from 0 to 255 survive a round trip.
            dataoutputstream.writeByte(getCommandId());
            // Computed before the loop under the same breakAfterFirst rule, so it equals the bytes
            // written by the loop and the 0xFF marker.
            dataoutputstream.writeInt(getRecordLength());
            for(Enumeration enumeration = m_fields.elements(); enumeration.hasMoreElements();)
            {
                messagefield = (MessageField)enumeration.nextElement();
                dataoutputstream.writeByte(messagefield.getFieldId());
                // readMessage reads this as an unsigned short, so field data must stay within
                // 65535 bytes to be read back.
                dataoutputstream.writeShort(messagefield.getFieldData().length);
                dataoutputstream.write(messagefield.getFieldData());              
                if( breakAfterFirst )
                	break;
            }
            try
            {
                // The marker depends on the list being non-empty, which matches the extra byte
                // getRecordLength adds only when its length is nonzero.
                if(m_fields.size() > 0)
                    dataoutputstream.writeByte(255);
            }
            catch(IOException ioexception1)
            {
                throw ioexception1;
            }
            // Trailer byte that readMessage requires after the record.
            dataoutputstream.writeByte(13);
        }
        catch(IOException ioexception)
        {
            Trace.logError(lookupStrings[10], lookupStrings[11], ioexception);
            return null;
        }
        return bytearrayoutputstream.toByteArray();
    }

    /**
     * Maps a wire command id to its subclass: requests use 1 to 4 and replies use 129 to 132. 131
     * and 132 are 3 and 4 plus 128, and Adsap2PreauthorizeRequest.isReplyValid expects 131. Both
     * 129 and 130 build Adsap2StatusReply and pass the id on, so the reply keeps it. Any other id
     * is logged and raised as ExceptionNotSupported, which readMessage converts. The default label
     * sits in the middle of the switch but runs only for ids that match no case.
     */
    private static Adsap2Message createMessage(int commandId, Vector fields)
        throws ExceptionNotSupported
    {
        try
        {
            switch(commandId)
            {

            case 1:
            	return new Adsap2SetCertificatesRequest(fields);            	
            case 2:
            	return new Adsap2ClearCertificatesRequest(fields);
            	
            case 4:
                return new Adsap2AuthorizeRequest(fields);            
            case 129:
            	return new Adsap2StatusReply(commandId, fields);
            	
            case 3:
            	return new Adsap2PreauthorizeRequest(fields);
            	
            case 131:
            	return new Adsap2PreauthorizeReply(fields);
            	
            default:            
				Trace.logError(lookupStrings[22], lookupStrings[21] + commandId);
				throw new ExceptionNotSupported();

            case 130:
            	return new Adsap2StatusReply(commandId, fields);

            case 132:
            	return new Adsap2AuthorizeReply(fields);
            }            
        }
        catch(ExceptionNotSupported exceptionnotsupported)            
        {
			throw exceptionnotsupported;
        }
    }

    /**
     * Reads one framed message and returns the subclass for its command id. Checks run in wire
     * order: start byte 1, a six-byte tag matched ignoring case, an unsigned command byte, a
     * record length of 0 to 8192, the record itself, then trailer byte 13. Any mismatch is logged
     * and thrown as ExceptionRequestFailed. A stream that ends early surfaces as IOException from
     * readByte or readFully.
     */
    public static Adsap2Message readMessage(DataInputStream datainputstream)
        throws ExceptionRequestFailed, IOException
    {
    	int datalen = 0;
    	Vector fields = new Vector();
    	DataInputStream fieldStream = null;
    	
        int fieldId = 0;
        int cmdId = 0;
        Trace.logInfo(lookupStrings[57], lookupStrings[53]);
        try
        {
        	byte b = -1;
        	
        	
            Trace.logInfo(lookupStrings[50], lookupStrings[67]);
            b = datainputstream.readByte();
            try
            {
                if(b != 1)
                {
                    Trace.logError(lookupStrings[48], lookupStrings[44] + b);
                    throw new ExceptionRequestFailed();
                }
            }
            catch(ExceptionNotSupported e)
            {
            	throw e;
            }
            
            Trace.logInfo(lookupStrings[51], lookupStrings[60]);
            byte protocolTagBytes[] = new byte[6];
            datainputstream.readFully(protocolTagBytes, 0, 6);
            // Decoded with the platform default charset before the case-insensitive comparison.
            String protocolTag = new String(protocolTagBytes);
            try
            {
                Trace.logInfo(lookupStrings[68], lookupStrings[31] + protocolTag);
                if(!protocolTag.equalsIgnoreCase(lookupStrings[27]))
                {
                    Trace.logError(lookupStrings[39], lookupStrings[38]);
                    throw new ExceptionRequestFailed();
                }
            }
            catch(ExceptionNotSupported e)
            {
            	throw e;
            }
            Trace.logInfo(lookupStrings[61], lookupStrings[37]);
            cmdId = datainputstream.readUnsignedByte();
            Trace.logInfo(lookupStrings[56], lookupStrings[54] + cmdId);
            Trace.logInfo(lookupStrings[42], lookupStrings[65]);
            datalen = datainputstream.readInt();
            try
            {
                Trace.logInfo(lookupStrings[46], lookupStrings[28] + datalen);
                // Rejects negative lengths and anything above 8192 before allocating, so at most
                // 8192 bytes are allocated for the record.
                if(datalen < 0 || datalen > 8192)
                {
                    Trace.logError(lookupStrings[33], lookupStrings[66]);
                    throw new ExceptionRequestFailed();
                }
            }
            catch(ExceptionNotSupported e)
            {
            	throw e;
            }
            
            Trace.logInfo(lookupStrings[64], lookupStrings[52]);
            byte record[] = new byte[datalen];
            
            // Blocks until all datalen bytes arrive; if the stream ends first, readFully throws
            // EOFException.
            datainputstream.readFully(record, 0, datalen);
            
            Trace.logInfo(lookupStrings[30], lookupStrings[32]);
            Trace.logInfo(lookupStrings[35], lookupStrings[55]);
            // The trailer is read only after the whole record. A header length that is off by any
            // amount therefore shows up here as a byte other than 13, or as an early end of
            // stream.
            b = datainputstream.readByte();
            try
            {
                if(b != 13)
                {
                    Trace.logError(lookupStrings[49], lookupStrings[58] + b);
                    throw new ExceptionRequestFailed();
                }
            }
            catch(ExceptionNotSupported e)
            {
            	throw e;
            }
            Trace.logInfo(lookupStrings[29], lookupStrings[43]);
            
                if(datalen > 0)
                {
                    Trace.logInfo(lookupStrings[34], lookupStrings[59]);
                    
                    // The loop below continues while more than one byte remains, so the final 0xFF
                    // marker is left unread instead of being parsed as a field. A field length
                    // that overruns the record makes readFully throw EOFException out of
                    // readMessage.
                    fieldStream = new DataInputStream(new ByteArrayInputStream(record));
                    // each field: id byte, unsigned short length, data
                    while(fieldStream.available() > 1) 
                    {
                    	try
                    	{
                    		fieldId = fieldStream.readUnsignedByte();
                        	
                    		int fieldLength = fieldStream.readUnsignedShort();
                        	Trace.logInfo(lookupStrings[40], lookupStrings[45] + fieldId + lookupStrings[36] + fieldLength);
                        	byte fieldData[] = new byte[fieldLength];                    	
                    		fieldStream.readFully(fieldData, 0, fieldLength);
                        	fields.add(new MessageField(fieldId, fieldData));   
                    		if( breakAfterFirst )
                    		{
                    			AsnObject.counter++;
                    			break;
                    		}                    		                    		                    		
                    	}
	                	catch(ExceptionNotSupported e)
	                	{
	                		throw e;
	                	}                    	
                    }
                    if( breakAfterFirst )
                        Trace.logInfo(lookupStrings[41], lookupStrings[47]);
                }
                else
                {
                    Trace.logInfo(lookupStrings[41], lookupStrings[47]);
                }            

            // An unknown command id throws ExceptionNotSupported from createMessage, and the catch
            // below turns it into ExceptionRequestFailed.
            return createMessage(cmdId, fields);
        }
        catch(ExceptionNotSupported exceptionnotsupported)
        {
            Trace.logError(lookupStrings[62], lookupStrings[63], exceptionnotsupported);
            throw new ExceptionRequestFailed();
        }
    }

    /**
     * Flips the lowest bit of a one-character input; empty and longer inputs pass through
     * unchanged. The result feeds xorCharsToString.
     */
    private static char[] xorStringToChars(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length == 1)
            ac[0] ^= 1; 
        return ac;
    }

    // Decodes a string table entry with a repeating five-value XOR key
    private static String xorCharsToString(char ac[])
    {
        // Rewrites the array in place, choosing the key by index modulo 5. Example: the char at
        // index 7 falls in slot 7 % 5 = 2 and is XORed with 0x2b.
        for(int i = 0; i < ac.length; i++)
        {
            int ci = ac[i];
            switch(i % 5)
            {
            case 0: 
                ci ^= 0x37;
                break;

            case 1: // '\001'
                ci ^= 0x42;
                break;

            case 2: // '\002'
                ci ^= 0x2b;
                break;

            case 3: // '\003'
                ci ^= 0x21;
                break;

            default:
                ci ^= 1;
                break;
            }
            ac[i] = (char)ci;
        }
       
        
        // Interning makes equal results share one String instance.
        return (new String(ac)).intern();
    }
}
