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
	public static boolean breakAfterFirst = false;
    private int m_nCommandId = 0;
    private Vector m_fields = null;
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

    protected Adsap2Message(int i, Vector vector)
    {
        m_nCommandId = i;
        m_fields = vector;
        if(m_fields == null)
            m_fields = new Vector();
    }

    public int getCommandId()
    {
        return m_nCommandId;
    }

    public int getRecordLength()
    {
        int j = 0;
        MessageField messagefield;
        for(Enumeration enumeration = m_fields.elements(); enumeration.hasMoreElements();)            
        {
        	messagefield = (MessageField)enumeration.nextElement();            
            // field id byte + 2 length bytes + data
            j += messagefield.getFieldData().length + 1 + 2;              
            if( breakAfterFirst )
        		break;
        }

        // terminating 0xFF marker after the fields
        if(j != 0)
            j++;
        return j;
    }

    public boolean isFieldAvailable(int i)
    {
        MessageField messagefield = null;
        Enumeration enumeration = m_fields.elements();
        do
        {
            if(!enumeration.hasMoreElements())
                break;
            messagefield = (MessageField)enumeration.nextElement();
            if(messagefield.getFieldId() != i)
                continue;
            return true;
        } while(true);
        return false;
    }

    public int getNumberOfFields()
    {
        return m_fields.size();
    }

    private MessageField findField(int i)
    {
        MessageField messagefield = null;
        for(Enumeration enumeration = m_fields.elements(); enumeration.hasMoreElements();)
        {
            messagefield = (MessageField)enumeration.nextElement();
            if(messagefield.getFieldId() == i)
                return messagefield;
        }
        return null;
    }

    public int getFieldDataShort(int i)
        throws ExceptionRequestFailed
    {
        MessageField messagefield = findField(i);
        
    	if( null == messagefield )
        {
            Trace.logError(lookupStrings[24], lookupStrings[26] + i);
            throw new ExceptionRequestFailed();
        }
        Short short1 = messagefield.getShort();
        if( null == short1 )
        {
            Trace.logError(lookupStrings[25], lookupStrings[23]);
            throw new ExceptionRequestFailed();
        } else
        {
            return short1.intValue();
        }
    }

    public long getFieldDataLong(int i)
        throws ExceptionRequestFailed
    {
        MessageField messagefield = findField(i);

        if( null == messagefield )
        {
            Trace.logError(lookupStrings[20], lookupStrings[17] + i);
            throw new ExceptionRequestFailed();
        }

        Long long1 = messagefield.getLong();
        if(long1 == null)
        {
            Trace.logError(lookupStrings[19], lookupStrings[18]);
            throw new ExceptionRequestFailed();
        } else
        {
            return long1.longValue();
        }
    }

    public int getFieldDataByte(int i)
        throws ExceptionRequestFailed
    {
        MessageField messagefield = findField(i);
        if(messagefield == null)
        {
            Trace.logError(lookupStrings[8], lookupStrings[6] + i);
            throw new ExceptionRequestFailed();
        }
        Byte byte0 = messagefield.getByte();
        if(byte0 == null)
        {
            Trace.logError(lookupStrings[7], lookupStrings[9]);
            throw new ExceptionRequestFailed();
        } else
        {
            return byte0.intValue();
        }
    }

    public String getFieldDataUTF(int i)
        throws ExceptionRequestFailed
    {
        MessageField messagefield = findField(i);
        if(messagefield == null)
        {
            Trace.logError(lookupStrings[75], lookupStrings[73] + i);
            throw new ExceptionRequestFailed();
        }
        String s = messagefield.getUTF();
        if(s == null)
        {
            Trace.logError(lookupStrings[76], lookupStrings[74]);
            throw new ExceptionRequestFailed();
        } else
        {
            return s;
        }
    }

    public X509Certificate getFieldDataX509Cert(int i)
        throws ExceptionRequestFailed
    {
        MessageField messagefield = findField(i);
        if(messagefield == null)
        {
            Trace.logError(lookupStrings[70], lookupStrings[72] + i);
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

    public PublicKey getFieldDataPublicKey(int i)
        throws ExceptionRequestFailed
    {
        MessageField messagefield = findField(i);
        if(messagefield == null)
        {
            Trace.logError(lookupStrings[13], lookupStrings[15] + i);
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

    public PrivateKey getFieldDataPrivateKey(int i)
        throws ExceptionRequestFailed
    {
        MessageField messagefield = findField(i);
        if(messagefield == null)
        {
            Trace.logError(lookupStrings[5], lookupStrings[4] + i);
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

    public boolean isReplyValid(Adsap2Message adsap2message)
    {
        Trace.logInfo(lookupStrings[0], lookupStrings[1]);
        return false;
    }

    public boolean isValid()
    {
        Trace.logInfo(lookupStrings[78], lookupStrings[77]);
        return true;
    }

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
            dataoutputstream.writeBytes(lookupStrings[12]);
            dataoutputstream.writeByte(getCommandId());
            dataoutputstream.writeInt(getRecordLength());
            for(Enumeration enumeration = m_fields.elements(); enumeration.hasMoreElements();)
            {
                messagefield = (MessageField)enumeration.nextElement();
                dataoutputstream.writeByte(messagefield.getFieldId());
                dataoutputstream.writeShort(messagefield.getFieldData().length);
                dataoutputstream.write(messagefield.getFieldData());              
                if( breakAfterFirst )
                	break;
            }
            try
            {
                if(m_fields.size() > 0)
                    dataoutputstream.writeByte(255);
            }
            catch(IOException ioexception1)
            {
                throw ioexception1;
            }
            dataoutputstream.writeByte(13);
        }
        catch(IOException ioexception)
        {
            Trace.logError(lookupStrings[10], lookupStrings[11], ioexception);
            return null;
        }
        return bytearrayoutputstream.toByteArray();
    }

    private static Adsap2Message createMessage(int i, Vector vector)
        throws ExceptionNotSupported
    {
        try
        {
            switch(i)
            {

            case 1: // '\001'
            	return new Adsap2SetCertificatesRequest(vector);            	
            case 2: // '\002'
            	return new Adsap2ClearCertificatesRequest(vector);
            	
            case 4: // '\004'
                return new Adsap2AuthorizeRequest(vector);            
            case 129: // '\201'
            	return new Adsap2StatusReply(i, vector);
            	
            case 3: // '\003'
            	return new Adsap2PreauthorizeRequest(vector);
            	
            case 131: // '\203'
            	return new Adsap2PreauthorizeReply(vector);
            	
            default:            
				Trace.logError(lookupStrings[22], lookupStrings[21] + i);
				throw new ExceptionNotSupported();

            case 130: // '\202'            
            	return new Adsap2StatusReply(i, vector);

            case 132: // '\204'
            	return new Adsap2AuthorizeReply(vector);
            }            
        }
        catch(ExceptionNotSupported exceptionnotsupported)            
        {
			throw exceptionnotsupported;
        }
    }

    public static Adsap2Message readMessage(DataInputStream datainputstream)
        throws ExceptionRequestFailed, IOException
    {
    	int datalen = 0;
    	Vector v = new Vector();
    	DataInputStream fieldStream = null;
    	
        int j = 0;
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
            byte abyte1[] = new byte[6];
            datainputstream.readFully(abyte1, 0, 6);
            String s = new String(abyte1);
            try
            {
                Trace.logInfo(lookupStrings[68], lookupStrings[31] + s);
                if(!s.equalsIgnoreCase(lookupStrings[27]))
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
            byte abyte0[] = new byte[datalen];
            
            datainputstream.readFully(abyte0, 0, datalen);
            
            Trace.logInfo(lookupStrings[30], lookupStrings[32]);
            Trace.logInfo(lookupStrings[35], lookupStrings[55]);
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
                    
                    fieldStream = new DataInputStream(new ByteArrayInputStream(abyte0));
                    // each field: id byte, unsigned short length, data
                    while(fieldStream.available() > 1) 
                    {
                    	try
                    	{
                    		j = fieldStream.readUnsignedByte();
                        	
                    		int k = fieldStream.readUnsignedShort();
                        	Trace.logInfo(lookupStrings[40], lookupStrings[45] + j + lookupStrings[36] + k);
                        	byte abyte2[] = new byte[k];                    	
                    		fieldStream.readFully(abyte2, 0, k);
                        	v.add(new MessageField(j, abyte2));   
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

            return createMessage(cmdId, v);
        }
        catch(ExceptionNotSupported exceptionnotsupported)
        {
            Trace.logError(lookupStrings[62], lookupStrings[63], exceptionnotsupported);
            throw new ExceptionRequestFailed();
        }
    }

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
       
        
        return (new String(ac)).intern();
    }
}
