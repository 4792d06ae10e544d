/*
 * Wraps one message field, an integer id plus a raw byte array, with static factories that encode
 * numbers, text, certificates and keys into bytes and instance getters that decode them back.
 * Numbers use the big-endian layout of DataOutputStream and DataInputStream, so a field built by
 * createMessageFieldLong is read back with getLong. Getters report failures through Trace and
 * return null, while factories log and throw ExceptionRequestFailed. Every log text, charset name,
 * algorithm name and key-format name is taken by index from the static strings table, which
 * xorDecode builds once when the class loads.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.security.RSAEncodedPublicKeySpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class MessageField
{
    /**
     * Identifies the field within a message; no check ties it to the kind of data held.
     */
    private int fieldId;
    /**
     * Raw encoded value; every getter reads it from index 0, so it must be non-null.
     */
    private byte[] fieldData;

    /**
     * Filled at class initialisation by passing each literal through toXorChars and then
     * xorDecode; code refers to entries only by position, so reordering or removing one changes
     * every message or name at later indices.
     */
    private static final String[] strings = { //
    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
	    xorDecode(toXorChars("")), //
    };

    /**
     * Keeps the caller's array reference rather than a copy, so later changes to that array show
     * through the getters.
     */
    public MessageField(int id, byte[] fieldData)
    {
        this.fieldId = id;
        this.fieldData = fieldData;
    }

    public int getFieldId()
    {
        return fieldId;
    }

    /**
     * Returns the internal array itself; writing into it alters this field.
     */
    public byte[] getFieldData()
    {
        return fieldData;
    }

    /**
     * Returns null instead of throwing when the data is too short.
     */
    public Short getShort()
    {
        Short ret = null;
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(fieldData));
        try
        {
            // readShort consumes the first two bytes big-endian, e.g. {0x01, 0x02} gives 258;
            // extra bytes are ignored and fewer than two raise an EOFException caught below.
            ret = new Short(dataInputStream.readShort());
        }
        catch (IOException e)
        {
            Trace.logInfo(strings[27], strings[26] + fieldData.length + "");
        }
        return ret;
    }

    /**
     * Needs at least eight bytes; as with getShort, a shorter array gives null and a longer one is
     * read from its start.
     */
    public Long getLong()
    {
        Long ret = null;
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(fieldData));
        try
        {
            ret = new Long(dataInputStream.readLong());
        }
        catch (IOException e)
        {
            Trace.logInfo(strings[36], strings[35] + fieldData.length + "");
        }
        return ret;
    }
    public Byte getByte()
    {
        Byte ret = null;
        if (fieldData.length > 0)
        {
            // The byte is signed, so 0xFF comes back as -1.
            ret = new Byte(fieldData[0]);
        }
        else
        {
            Trace.logInfo(strings[14], strings[15] + fieldData.length + "");
        }
        return ret;
    }

    /**
     * Charset name comes from strings[10]; null is returned only when that charset is unsupported,
     * since this String constructor replaces malformed input rather than failing.
     */
    public String getUTF()
    {
        String ret = null;
        try
        {
            ret = new String(fieldData, strings[10]);
        }
        catch (UnsupportedEncodingException e)
        {
            Trace.logInfo(strings[11], strings[9]);
        }
        return ret;
    }

    /**
     * Only CertificateException is caught, so an unparsable encoding yields null after logging.
     */
    public X509Certificate getX509Cert()
    {
        X509Certificate ret = null;
        try
        {
            CertificateFactory cf = CertificateFactory.getInstance(strings[39]);
            ByteArrayInputStream bis = new ByteArrayInputStream(fieldData);
            ret = (X509Certificate) cf.generateCertificate(bis);
        }
        catch (CertificateException e)
        {
            Trace.logError(strings[41], strings[40], e);
        }
        return ret;
    }

    /**
     * Treats the bytes as an X.509 encoded key spec for the algorithm named in strings[33]; an
     * unknown algorithm and a malformed encoding are logged separately, and both yield null.
     */
    public PublicKey getX509PublicKey()
    {
        PublicKey ret = null;
        try
        {
            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(fieldData);
            KeyFactory keyFactory = KeyFactory.getInstance(strings[33]);
            ret = keyFactory.generatePublic(pubKeySpec);
        }
        catch (NoSuchAlgorithmException e)
        {
            Trace.logError(strings[30], strings[31], e);
        }
        catch (InvalidKeySpecException e)
        {
            Trace.logError(strings[32], strings[34], e);
        }

        return ret;
    }

    /**
     * Parsing of the raw bytes is delegated to RSAEncodedPublicKeySpec, and its key spec is then
     * handed to a KeyFactory for the algorithm in strings[3].
     */
    public PublicKey getRSAPublicKey()
    {
        PublicKey ret = null;
        try
        {
            RSAEncodedPublicKeySpec pubKeySpec = new RSAEncodedPublicKeySpec(fieldData);
            KeyFactory keyFactory = KeyFactory.getInstance(strings[3]);
            ret = keyFactory.generatePublic(pubKeySpec.getKeySpec());
        }
        catch (NoSuchAlgorithmException e)
        {
            Trace.logError(strings[2], strings[0], e);
        }
        catch (InvalidKeySpecException e)
        {
            Trace.logError(strings[4], strings[1], e);
        }
        return ret;
    }

    /**
     * Expects a PKCS#8 encoding; the KeyFactory algorithm comes from strings[24].
     */
    public PrivateKey getPrivateKey()
    {
        PrivateKey ret = null;
        try
        {
            PKCS8EncodedKeySpec priKeySpec = new PKCS8EncodedKeySpec(fieldData);
            KeyFactory keyFactory = KeyFactory.getInstance(strings[24]);
            ret = keyFactory.generatePrivate(priKeySpec);
        }
        catch (NoSuchAlgorithmException e)
        {
            Trace.logError(strings[22], strings[21], e);
        }
        catch (InvalidKeySpecException e)
        {
            Trace.logError(strings[25], strings[23], e);
        }
        return ret;
    }

    /**
     * Rejects a null value before encoding; getUTF decodes with strings[10] while this encodes
     * with strings[20], so a round trip relies on both entries naming the same charset.
     */
    public static MessageField createMessageFieldUTF(int id, String value) throws ExceptionRequestFailed
    {
        byte[] bytes;

        if (value == null)
        {
            Trace.logError(strings[19], strings[16] + id + "");
            throw new ExceptionRequestFailed();
        }

        try
        {
            bytes = value.getBytes(strings[20]);
        }
        catch (UnsupportedEncodingException e)
        {
            Trace.logError(strings[18], strings[17] + id + "", e);
            throw new ExceptionRequestFailed();
        }
        return new MessageField(id, bytes);
    }

    /**
     * writeShort keeps only the low 16 bits: 70000 is stored as 0x1170 and reads back as 4464, and
     * 40000 is stored as 0x9C40 and reads back through getShort as -25536.
     */
    public static MessageField createMessageFieldShort(int id, int value) throws ExceptionRequestFailed
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try
        {
            dos.writeShort(value);
        }
        catch (IOException e)
        {
            Trace.logError(strings[46], strings[47] + id + "", e);
            throw new ExceptionRequestFailed();
        }
        return new MessageField(id, bos.toByteArray());
    }

    /**
     * Always yields exactly eight bytes, matching what getLong reads.
     */
    public static MessageField createMessageFieldLong(int id, long value) throws ExceptionRequestFailed
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try
        {
            dos.writeLong(value);
        }
        catch (IOException e)
        {
            Trace.logError(strings[12], strings[13] + id + "", e);
            throw new ExceptionRequestFailed();
        }
        return new MessageField(id, bos.toByteArray());
    }
    /**
     * Only the low eight bits are written: 300 becomes 44, and 200 reads back through getByte as
     * -56.
     */
    public static MessageField createMessageFieldByte(int id, int value) throws ExceptionRequestFailed
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try
        {
            dos.writeByte(value);
        }
        catch (IOException e)
        {
            Trace.logError(strings[5], strings[6] + id + "", e);
            throw new ExceptionRequestFailed();
        }
        return new MessageField(id, bos.toByteArray());
    }

    public static MessageField createMessageFieldX509Cert(int id, X509Certificate x509Cert)
            throws ExceptionRequestFailed
    {
        MessageField ret = null;
        try
        {
            // A null certificate raises NullPointerException here; on an encoding failure the
            // method throws, so it never returns null.
            ret = new MessageField(id, x509Cert.getEncoded());
        }
        catch (CertificateEncodingException e)
        {
            Trace.logError(strings[28], strings[29] + id + "", e);
            throw new ExceptionRequestFailed();
        }
        return ret;
    }

    public static MessageField createMessageFieldPrivateKey(int id, PrivateKey privateKey) throws ExceptionRequestFailed
    {
        // The format is checked before getEncoded is used, so only keys whose format name matches
        // an accepted entry are stored.
        if (!isPrivateKeyFormat(privateKey.getFormat()))
        {
            Trace.logError(strings[43], strings[42]);
            throw new ExceptionRequestFailed();
        }
        return new MessageField(id, privateKey.getEncoded());
    }

    public static MessageField createMessageFieldPublicKey(int id, PublicKey publicKey) throws ExceptionRequestFailed
    {
        // Same gate as for private keys, but with the public-key format entries.
        if (!isPublicKeyFormat(publicKey.getFormat()))
        {
            Trace.logError(strings[38], strings[37]);
            throw new ExceptionRequestFailed();
        }
        return new MessageField(id, publicKey.getEncoded());
    }

    /**
     * A null format name yields false; otherwise it must equal strings[45] or strings[44],
     * ignoring case.
     */
    private static boolean isPublicKeyFormat(String formatName)
    {
        boolean ret = false;
        if (formatName != null)
        {
            ret = (formatName.equalsIgnoreCase(strings[45]) || formatName.equalsIgnoreCase(strings[44]));
        }
        return ret;
    }

    /**
     * A null format name yields false; otherwise it must equal strings[8] or strings[7], ignoring
     * case.
     */
    private static boolean isPrivateKeyFormat(String formatName)
    {
        boolean ret = false;
        if (formatName != null)
        {
            ret = (formatName.equalsIgnoreCase(strings[8]) || formatName.equalsIgnoreCase(strings[7]));
        }
        return ret;
    }

    /**
     * toCharArray gives a fresh array that xorDecode then changes in place; strings of any other
     * length than one pass through unmasked.
     */
    private static char[] toXorChars(String str)
    {
        // strings shorter than two characters get their first character masked with 0x37
        char[] ca = str.toCharArray();
        if(ca.length == 1) ca[0] ^= 0x37;
        return ca;
    }

    /**
     * Changes the given array in place and also returns the result as a String.
     */
    private static String xorDecode(char[] xorEncoded)
    {
        for(int i = 0, count = xorEncoded.length; i < count; i++) {
            int key = 0;
            // The key depends on the position modulo five, so the cycle repeats every five
            // characters, e.g. index 7 uses the same key as index 2.
            switch(i % 5) {
            case 0:
                key = 0x72; 
                break;
            case 1:
                key = 0x2E; 
                break;
            case 2:
                key = 0x21; 
                break;
            case 3:
                key = 0x13; 
                break;
            default:
                key = 0x37;
                break;
            }
            // XOR is its own inverse, so applying the same key sequence twice restores the input.
            xorEncoded[i] ^= key;
        }
        // Interning makes equal results share one String instance.
        return new String(xorEncoded).intern();
    }
}
