package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Assert;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;

/*
 *
 * This class pulls requests off of a queue as they become available and sends them.
 */
class SnmpRequestSender extends ThreadContinuous
{
    BlockingQueue requestQueue = new BlockingQueue();


    SnmpRequestSender()
    {
        super(0L);
        Trace.logInfo(strings[23], strings[24]);   //NON-NLS-1// //NON-NLS-2//
    }


/*
 * This adds a request to the queue and returns immediately
 */
    public synchronized void addRequest(SnmpRequest request)
    {
        Trace.logInfo(strings[20],strings[18] + request.getRequestId() + strings[19] /*NON-NLS*/);
        requestQueue.add(request);
    }


/*
 * This handles setting up all the SNMP messages to be sent for all the Varbinds
 * necessary and then sends that data out as a single UDP packet.
 */
    protected void performTask()
    {
        final boolean SINGLE_PACKET_ONLY = AbstractMibAccess.breakEarly;
        try
        {
            Assert.isNotEventDispatchThread();
            SnmpRequest request = (SnmpRequest)requestQueue.remove(ThreadSnmpService.getTimeoutMillis());
            Trace.logInfo(strings[4],strings[8] +request.getRequestId()+strings[12]);   //NON-NLS-1// //NON-NLS-2//

            // Build Snmp Message.
            AsnConstructed snmpMessage = new AsnConstructed();

            // Add snmp message version.
            snmpMessage.add(new AsnInteger32(0));

            // Add community string.
            snmpMessage.add(new AsnOctetString(request.getCommunity()));

            // Build Snmp PDU.
            AsnConstructed pdu = new AsnConstructed(request.getRequestType());

            // Add snmp PDU request ID.
            pdu.add(new AsnInteger32(request.getRequestId()));

            // Add snmp PDU error-status.
            pdu.add(new AsnInteger32(0));

            // Add snmp PDU error-index.
            pdu.add(new AsnInteger32(0));

            // Add snmp PDU to snmmp message.
            snmpMessage.add(pdu);

            // Build variable bindings list container.
            AsnConstructed varbindListContainer = new AsnConstructed();

            // Add variable bindings list container to PDU.
            pdu.add(varbindListContainer);
            VarBindList varbindList = request.getVarBindList();

            // Add the variable bindings to PDU's variable bindings list container.
            for(int i=0; i<varbindList.size(); i++)
            {
                // Build variable binding construct.
                AsnConstructed variableBinding = new AsnConstructed();

                // Add variable binding construct to variable bindings container.
                varbindListContainer.add(variableBinding);

                VarBind varbind = varbindList.varbindAt(i);

                // Add OID as variable binding name.
                variableBinding.add(varbind.getOidName());

                Trace.logInfo(strings[16],strings[14] +request.getRequestId()+strings[0] +varbind.getOidName().getStringValue());   //NON-NLS-1// //NON-NLS-2// //NON-NLS-3//

                // Add associated value pairing the OID.
                variableBinding.add(varbind.getAsnObject());
                if(SINGLE_PACKET_ONLY)
                    break;
            }

            // Encode ASN format into BER format. //NON-NLS-1//
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();    //NON-NLS-1//
            DataOutputStream dOut = new DataOutputStream(byteArrayOutputStream);

            // Encode tag. //NON-NLS-1//
            snmpMessage.encodeTag(dOut);

            // Length of the content of this encoding. //NON-NLS-1//
            AsnConstructed.encodeLength(dOut, snmpMessage.getSizeOfValueField());

            // Encode message body. //NON-NLS-1//
            snmpMessage.encodeValue(dOut);

            // Construct message packet. //NON-NLS-1//
            byte sendBuffer[] = byteArrayOutputStream.toByteArray();

            DatagramPacket datagramPacket = new DatagramPacket(sendBuffer, sendBuffer.length, request.getAddress(), ThreadSnmpService.SNMP_REQUEST_PORT);
            Trace.logInfo(strings[15],strings[5] +request.getRequestId());   //NON-NLS-1// //NON-NLS-2//
            ThreadSnmpService.getSocket().send(datagramPacket);
        }
        catch (ExceptionNoValue e) {
                // No packet added in the timeout period, so just return
                // and rerun the method.
        }
        catch(IOException e)
        {
            Trace.logError(strings[6],strings[13] +e.getMessage());   //NON-NLS-1// //NON-NLS-2//
        }
        catch(ExceptionSnmpInvalidMessage e)
        {
            Trace.logError(strings[11],strings[10] +e.getMessage());   //NON-NLS-1// //NON-NLS-2//
        }
        catch(ExceptionInvalidIndex e)
        {
            Trace.logError(strings[7],strings[2] +e.getMessage());   //NON-NLS-1// //NON-NLS-2//
        }
        catch(ExceptionInvalidArgument e)
        {
            Trace.logError(strings[3],strings[9] +e.getMessage());   //NON-NLS-1// //NON-NLS-2//
        }
        catch(Exception t)
        {
            Trace.logError(strings[17],strings[1] +t.getMessage());   //NON-NLS-1// //NON-NLS-2//
        }
    }

    /*
    *
    * This logs the shutdown of the thread.
    */
    protected void cleanup()
    {
        try {
        Trace.logInfo(strings[22],strings[21]);   //NON-NLS-1// //NON-NLS-2//

        }catch(Exception e) {
            ;
        }

    }

private final static String[] strings = {        //NON-NLS-1//
    decodeString(toChars("")),        //NON-NLS-1//
    decodeString(toChars("")),        //NON-NLS-1//
    decodeString(toChars("")),        //NON-NLS-1//
    decodeString(toChars("")),        //NON-NLS-1//
    decodeString(toChars("")),        //NON-NLS-1//
    decodeString(toChars("")),        //NON-NLS-1//
    decodeString(toChars("")),        //NON-NLS-1//
    decodeString(toChars("")),        //NON-NLS-1//
    decodeString(toChars("")),        //NON-NLS-1//
    decodeString(toChars("")),        //NON-NLS-1//
    decodeString(toChars("")),        //NON-NLS-1//
    decodeString(toChars("")),        //NON-NLS-1//
    decodeString(toChars("")),        //NON-NLS-1//
    decodeString(toChars("")),        //NON-NLS-1//
    decodeString(toChars("")),        //NON-NLS-1//
    decodeString(toChars("")),        //NON-NLS-1//
    decodeString(toChars("")),        //NON-NLS-1//
    decodeString(toChars("")),        //NON-NLS-1//
    decodeString(toChars("")),        //NON-NLS-1//
    decodeString(toChars("")),        //NON-NLS-1//
    decodeString(toChars("")),        //NON-NLS-1//
    decodeString(toChars("")),        //NON-NLS-1//
    decodeString(toChars("")),        //NON-NLS-1//
    decodeString(toChars("")),        //NON-NLS-1//
    decodeString(toChars("")),        //NON-NLS-1//
};


private static char [] toChars(String s)
{
   char [] t = s.toCharArray();
   if (t.length == 1)
      t[0] ^= '!';
   return t;
}
private static String decodeString(char [] s)
{
   int len = s.length;
   for (int i = 0; i < len; i++)
   {
      switch (i % 5)
      {
         case 0: s[i]^= 'b'; break;
         case 1: s[i]^= ']'; break;
         case 2: s[i]^= 'q'; break;
         case 3: s[i]^= '~'; break;
         case 4: s[i]^= '!'; break;
       }
   }
   return new String(s).intern();
}
}
