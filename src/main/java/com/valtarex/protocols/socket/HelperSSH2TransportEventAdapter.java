/*
 * Judges a server's host key during SSH2 key exchange and keeps it for later lookup.
 * kexAuthenticateHost pulls the key from the signature, stores it in hostKey and accepts it only
 * when it is an RSA public key. getPublicKey returns whatever the last call stored, so it is null
 * before host authentication has run.
 */
package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;
import com.mindbright.jca.security.PublicKey;
import com.mindbright.jca.security.interfaces.RSAPublicKey;
import com.mindbright.ssh2.SSH2Signature;
import com.mindbright.ssh2.SSH2Transport;
import com.mindbright.ssh2.SSH2TransportEventAdapter;

public class HelperSSH2TransportEventAdapter extends SSH2TransportEventAdapter
{
   PublicKey hostKey;
   
   private static final String strings[] = new String[]{
      prepareAndDecodeString(""),
      prepareAndDecodeString(""),
      prepareAndDecodeString(""),
      prepareAndDecodeString(""),
      prepareAndDecodeString(""),
      prepareAndDecodeString(""),
      prepareAndDecodeString(""),
      prepareAndDecodeString(""),
   };
   
   public boolean kexAuthenticateHost( SSH2Transport transport, SSH2Signature signature )
   {
      Trace.logFine( strings[1], strings[2] );

      try
      {
         // The key is stored before the type check, so a rejected non-RSA key is still returned by
         // getPublicKey; if extraction throws, the earlier value stays and the host is refused.
         hostKey = signature.getPublicKey();
      }
      catch ( Exception e )
      {
         Trace.logError( strings[5], strings[3], e );
         return false;
      }
   
      try
      {
         if (  hostKey instanceof RSAPublicKey )
         {
            Trace.logFine( strings[0], strings[7] );
            return true;
         }
      }
      catch (Exception ex)
      {
         throw ex;
      }

      Trace.logFine( strings[4], strings[6] );
      return false;
   }
   
   public PublicKey getPublicKey()
   {
      return hostKey;
   }
   private static char[] prepareKey(String string)
   {
       char[] chars = string.toCharArray();
       // A single-char input gets this extra XOR, then a second one with 0x34 from the index-0
       // case in decodeString.
       if (chars.length == 1)
           chars[0] = (char)(chars[0] ^ 0x1e);
       return chars;
   }
   private static String decodeString(char[] chars)
   {
       // Each char is XORed in place with one of five keys chosen by its index mod 5; for example,
       // index 7 gives 7 % 5 = 2 and uses '"'.
       for (int i = 0, len = chars.length; (len = len) > i; i++)
           switch(i % 5)
           {
           case 0:
               chars[i] = (char)(chars[i] ^ 0x34);
               break;
           case 1:
               chars[i] = (char)(chars[i] ^ 'e');
               break;
           case 2:
               chars[i] = (char)(chars[i] ^ '"');
               break;
           case 3:
               chars[i] = (char)(chars[i] ^ '!');
               break;
           default:
               chars[i] = (char)(chars[i] ^ 0x1e);
           }
 
       return new String(chars).intern();
   }

   private static String prepareAndDecodeString(String string)
   {
       return decodeString(prepareKey(string));
   }
}
