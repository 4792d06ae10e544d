package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Assert;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.util.NoSuchElementException;

/**
 Continuously waits for a response to arrive then notifies the calling thread
 (SnmpRequestDispatcher) by adding the GetResponse to the response queue.
 */
class ResponseReceiver extends ThreadContinuous
{
   /** Create a ResponseReceiver. */
   ResponseReceiver()
   {
      super(0L);
      Trace.logInfo(strings[3], strings[2]);
   }

   /** 
    The ResponseReceiver thread waits for network activity and processes any
    response from the remote agent. It then adds the GetResponse to the
    response queue so that the corresponding SnmpRequestDispatcher thread can
    handle the results in that thread's context.
   */
   protected void performTask()
   {
      try
      {
         Assert.isNotEventDispatchThread();

         byte[] buffer = new byte[ThreadSnmpService.MAX_DATAGRAM];
         DatagramPacket datagram = 
                        new DatagramPacket(buffer, ThreadSnmpService.MAX_DATAGRAM);
         
         ThreadSnmpService.getSocket().receive(datagram);
         Trace.logInfo(strings[14],
                       strings[7]);
         
         byte[] bytes = datagram.getData();
         ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
         DataInputStream dStream = new DataInputStream(byteStream);

         // The message must start with a sequence (tag 48)
         if(AsnObject.decodeTag(dStream) != 48)
         { 
				Trace.logError(strings[15],
                           strings[13]); 
            return;
         }

         // Extract the SNMP version number, community string, and PDU sequence
         int length = AsnObject.decodeLength(dStream);
         AsnSequence seq = new AsnSequence();
         seq.decodeValue(dStream, length);

         AsnInteger32 snmpVersion = (AsnInteger32)seq.asnobjectAt(0, 2);
         AsnOctetString community = (AsnOctetString)seq.asnobjectAt(1, 4);
         AsnSequence pdu = 
            (AsnSequence)seq.asnobjectAt(2, 162);
         AsnInteger32 requestId = 
            (AsnInteger32)pdu.asnobjectAt(0, 2);
         AsnInteger32 errorStatus = 
            (AsnInteger32)pdu.asnobjectAt(1, 2);
         AsnInteger32 errorIndex = 
            (AsnInteger32)pdu.asnobjectAt(2, 2);
         AsnSequence varBindSeq = 
            (AsnSequence)pdu.asnobjectAt(3, 48);
         
         VarBindList varBindList = new VarBindList();
         for(int i = 0; i < varBindSeq.size(); i++)
         {
            AsnSequence binding = 
               (AsnSequence)varBindSeq.asnobjectAt(i, 48);
            AsnObjectIdentifier oid = 
               (AsnObjectIdentifier)binding.asnobjectAt(0, 6);
            AsnObject value = 
               binding.asnobjectAt(1, 0);

            VarBind varBind = new VarBind(oid, value);
            varBindList.addVarBind(varBind);
         }

         // Create the new GetResponse and add it to the queue
         GetResponse getResponse = 
            new GetResponse(varBindList, requestId.getIntegerValue(),
                  errorStatus.getIntegerValue(), errorIndex.getIntegerValue());
         Trace.logInfo(
            strings[10], 
            strings[11] + getResponse.getRequestId() + 
            strings[19]);   //$NON-NLS-1$
         responses.add(getResponse);
      }
		catch (ExceptionSnmpInvalidMessage ne)
		{
			Trace.logError(
            strings[8],
            strings[6] + ne.getMessage());  //$NON-NLS-1$
		}
		catch (NoSuchElementException ne1)
		{
			Trace.logError(
            strings[18],
            strings[20] +  //$NON-NLS-1$
            ne1.getMessage());   //$NON-NLS-1$
		}
		catch (IOException ne2)
		{
			Trace.logError(
            strings[17], 
            strings[12] + ne2.getMessage());  //$NON-NLS-1$
		}
		catch (Exception ex)
		{
			Trace.logError(
            strings[16], 
            strings[9] + ex.getMessage()); 
		}
   }

   /**
    Wait for the the next response to arrive. If no response is received
    after a reasonable amount of time then throw an exception.
    @return A GetResponse containing the next SNMP v2c response.
    @throws ExceptionNoValue No response was received.
    @throws InterruptedException Blocking call was interrupted.
    */
   public GetResponse remove() throws InterruptedException, ExceptionNoValue
   {
      try 
      {
         return (GetResponse)responses.remove(ThreadSnmpService.getTimeoutMillis());
      }
      catch (ExceptionInvalidArgument e) 
      {
			Trace.logError(strings[1],
            strings[0] + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
         
         // throw ExceptionNoValue because of incorrect timeout value
           throw new ExceptionNoValue();  
		}
   }
   
   /** Shutdown the ResponseReceiver thread and everything it owns. */
   protected void cleanup()
   {
      try
      {
         Trace.logInfo(strings[5],
                       strings[4]); 
      }
      catch (Exception e)
      {
      }
   }
   
   /** Instance variables. */
   BlockingQueue responses = new BlockingQueue();

   private static final String strings[] = {
      decodeString(toXorChars("")), decodeString(toXorChars("")),  //$NON-NLS-1$//$NON-NLS-2$
      decodeString(toXorChars("")), decodeString(toXorChars("")),  //$NON-NLS-1$//$NON-NLS-2$
      decodeString(toXorChars("")), decodeString(toXorChars("")),  //$NON-NLS-1$//$NON-NLS-2$
      decodeString(toXorChars("")), decodeString(toXorChars("")),  //$NON-NLS-1$//$NON-NLS-2$
      decodeString(toXorChars("")), decodeString(toXorChars("")),  //$NON-NLS-1$//$NON-NLS-2$
      decodeString(toXorChars("")), decodeString(toXorChars("")),  //$NON-NLS-1$//$NON-NLS-2$
      decodeString(toXorChars("")), decodeString(toXorChars("")),  //$NON-NLS-1$//$NON-NLS-2$
      decodeString(toXorChars("")), decodeString(toXorChars("")),  //$NON-NLS-1$//$NON-NLS-2$
      decodeString(toXorChars("")), decodeString(toXorChars("")),  //$NON-NLS-1$//$NON-NLS-2$
      decodeString(toXorChars("")), decodeString(toXorChars("")),  //$NON-NLS-1$//$NON-NLS-2$
      decodeString(toXorChars(""))  //$NON-NLS-1$
      };
      private static char[] toXorChars(String s)
   {
      char chars[] = s.toCharArray();
      if (chars.length == 1) {
         chars[0] ^= 8;
      }
      return chars;
   }

   private static String decodeString(char[] chars)
   {
      int len = chars.length;
      int i = 0;
      while (len > i){
         char[] arrayOfxor = chars;
         int j = i;
         char c = arrayOfxor[j];
         int k;
         int i1 = i % 5;
         switch (i1){
            case 0:
               k = 69;
               break;
            case 1:
               k = 24;
               break;
            case 2:
               k = 49;
               break;
            case 3:
               k = 48;
               break;
            default:
               k = 8;
         }
         arrayOfxor[j] = (char)(c ^ k);
         i++;
      }
      return new String(chars).intern();
   }
}
