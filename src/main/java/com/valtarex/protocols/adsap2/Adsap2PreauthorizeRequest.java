/*
 * Builds and checks the request with command id 3, whose single field, id 1, carries an X509
 * certificate. createPreauthorizeRequest is the public way to create one, and
 * getSessionCertificate reads field 1 back through the inherited typed getter. isValid requires
 * that field, and isReplyValid accepts only a reply with command id 131 that passes its own
 * isValid. Log texts come from a private table built at class load by this class's own two
 * helpers, with a key different from Adsap2Message's.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;
import java.util.Vector;

public class Adsap2PreauthorizeRequest extends Adsap2Message
{
    /**
     * Indexed log texts for this class's Trace calls, built by the private xorStringToChars and
     * xorCharsToString below rather than the ones in Adsap2Message.
     */
    private static final String lookupStrings[] = {
        xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars("")), xorCharsToString(xorStringToChars(""))
    };

    /**
     * Fixes the command id at 3. The field list is used as given, and the superclass replaces a
     * null list with an empty one.
     */
    protected Adsap2PreauthorizeRequest(Vector vector)
    {
        super(3, vector);
    }

    public X509Certificate getSessionCertificate()
        throws ExceptionRequestFailed
    {
        // Throws ExceptionRequestFailed when field 1 is absent or cannot be read as a certificate.
        return getFieldDataX509Cert(1);
    }

    /**
     * Checks only that field 1 exists, not that it holds a readable certificate.
     */
    public boolean isValid()
    {
        if(isFieldAvailable(1))
            return true;
        Trace.logError(lookupStrings[6], lookupStrings[7]);
        return false;
    }

    /**
     * Returns false for a null reply, for a command id other than 131, or for a reply that fails
     * its own isValid.
     */
    public boolean isReplyValid(Adsap2Message adsap2message)
    {
        Trace.logInfo(lookupStrings[0], lookupStrings[3]);
        if(adsap2message == null)
        {
            Trace.logError(lookupStrings[1], lookupStrings[2]);
            return false;
        }
        if(adsap2message.getCommandId() != 131)
        {
            Trace.logError(lookupStrings[5], lookupStrings[4] + adsap2message.getCommandId());
            return false;
        } else
        {
            return adsap2message.isValid();
        }
    }

    /**
     * Rejects a null certificate before building, so every message built here carries field 1.
     */
    public static Adsap2PreauthorizeRequest createPreauthorizeRequest(X509Certificate x509certificate)
        throws ExceptionRequestFailed
    {
        try
        {
            if(x509certificate == null)
            {
                Trace.logError(lookupStrings[8], lookupStrings[9]);
                throw new ExceptionRequestFailed();
            }
        }
        catch(ExceptionRequestFailed exceptionrequestfailed)
        {
            throw exceptionrequestfailed;
        }
        Vector vector = new Vector();
        vector.add(MessageField.createMessageFieldX509Cert(1, x509certificate));
        return new Adsap2PreauthorizeRequest(vector);
    }

    private static char[] xorStringToChars(String s)
    {
        char ac[] = s.toCharArray();
        // Only a one-character input is changed, by XOR with 0x35.
        if(ac.length == 1)
            ac[0] ^= 0x35;
        return ac;
    }

    // Decodes a string table entry with a repeating five-value XOR key
    private static String xorCharsToString(char ac[])
    {
        // Same in-place scheme as in Adsap2Message, with this class's key. For example, index 4
        // falls in the default slot and is XORed with 0x35.
        for(int i = 0; i < ac.length; i++)
        {
            int ci = ac[i];
            switch(i % 5)
            {
            case 0: 
                ci ^= 0x2c;
                break;

            case 1: // '\001'
                ci ^= 0x24;
                break;

            case 2: // '\002'
                ci ^= 0x69;
                break;

            case 3: // '\003'
                ci ^= 0x4a;
                break;

            default:
                ci ^= 0x35;
                break;
            }
            ac[i] = (char)ci;
        }

        return (new String(ac)).intern();
    }

}
