package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Assert;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 Abstracts the process of sending a SnmpRequest and receiving the corresponding
 SnmpResponse. It guarantees that every SnmpRequest that gets put on the
 pending request queue will receive either a response or an error status.
 */
class SnmpRequestDispatcher extends ThreadContinuous
{
   /** Create a SnmpRequestDispatcher and start its sender and receiver threads. */
   private SnmpRequestDispatcher() throws SocketException
   {
      super(0L);
      ThreadSnmpService.setSocket(new DatagramSocket());
      
      pendingRequests = new BlockingQueue();
      
      requestSender = new SnmpRequestSender();
      requestSender.setPriority(Thread.MIN_PRIORITY);
      requestSender.setDaemon(true);
      requestSender.setName(strings[3]); //$NON-NLS-1$
      requestSender.start();

      responseReceiver = new ResponseReceiver();
      responseReceiver.setPriority(Thread.MIN_PRIORITY);
      responseReceiver.setDaemon(true);
      responseReceiver.setName(strings[4]); //$NON-NLS-1$
      responseReceiver.start();

      setPriority(Thread.MIN_PRIORITY);
      setDaemon(true);
      setName(strings[0]); //$NON-NLS-1$
      start();

      Trace.logInfo(strings[1], strings[2]); //$NON-NLS-1$ //$NON-NLS-2$
   }

   /** 
    The dispatch thread repeatedly waits for one response then
    delivers it to the corresponding SnmpRequest. 
    */
   protected void performTask()
   {
		try
      {
         Assert.isNotEventDispatchThread();

         // Wait for the response to appear
         GetResponse response = responseReceiver.remove();
         Trace.logInfo(strings[8],  //$NON-NLS-1$
            strings[5] + response.getRequestId() +  //$NON-NLS-1$
               strings[6]);   //$NON-NLS-1$
         dispatchResponse(response);
      }
      catch (ExceptionNoValue e)
      {
         // No response available
      }
      catch (InterruptedException e1)
      {
			Trace.logError(strings[7], strings[9]); //$NON-NLS-1$ //$NON-NLS-2$
      }
   }
   
   /** 
    Deliver the response to the SnmpRequest waiting for the same request_id. 
    */
   private void dispatchResponse(GetResponse response)
   {
      // If this request has timed out then the response will not be found      
      synchronized (pendingRequests)
      {
         for (int i = 0; i < pendingRequests.size(); i++)
         {
            SnmpRequest request = (SnmpRequest)pendingRequests.elementAt(i);
            if (request.getRequestId() == response.getRequestId())
            {
               synchronized (request)
               {
                  request.setResponse(response);
                  request.notify();
               }
            
               break;   // Done
            }
         }                                     
      }
   }
             
   /** 
    Send a SnmpRequest and wait for the response.
    @return True if a response was obtained or false if the request timed out or the wait was interrupted. 
    */
   public boolean request(SnmpRequest request)
   {
      Assert.isNotEventDispatchThread();

      boolean responseReceived = false;

      // Add the request to a list of pending requests
      pendingRequests.add(request);
      int retriesDone = 0;

      do
      {
         // If we are trying due to retries
         if (retriesDone > 0) {
            Trace.logInfo(
               strings[21],  //$NON-NLS-1$
               strings[11] + request.getRequestId() +  //$NON-NLS-1$
                  strings[26] + retriesDone);
         }
         requestSender.addRequest(request);
         
         // Wait for the response to arrive or retry if no response
         try 
         {
            synchronized(request)
            {
               Trace.logInfo(strings[22],  //$NON-NLS-1$
                  strings[14] + request.getRequestId());    //$NON-NLS-1$
               request.wait(request.getTimeout());
               
               // Stop retrying once the response has arrived
               if (request.isResponseAvailable() == true)
               {
                  // The request is no longer pending
                  pendingRequests.removeElement(request);
                  Trace.logInfo(
                     strings[24],  //$NON-NLS-1$
                     strings[15] + request.getRequestId() + strings[25] +
                        request.getErrorStatus() + strings[27] +
                        request.getErrorIndex());
                  responseReceived = true;
                  break;
               }
               else
               {
                  Trace.logInfo(
                     strings[20],  //$NON-NLS-1$
                     strings[29] + request.getRequestId() + 
                     strings[18]); //$NON-NLS-1$
               }
            }
         }
         catch (InterruptedException e) 
         { 
				Trace.logError(strings[12], strings[13]); //$NON-NLS-1$ //$NON-NLS-2$
				Thread.currentThread().interrupt();
				break;
         }
         catch (IllegalArgumentException e) 
         { 
				Trace.logError(strings[30], strings[19]); //$NON-NLS-1$ //$NON-NLS-2$
         }
         catch (IllegalMonitorStateException e1) 
         {
				Trace.logError(strings[10], strings[16]); //$NON-NLS-1$ //$NON-NLS-2$
         }
      }  
      while (retriesDone++ < request.getRetries());
      
      // No response arrived after all retries, or the wait was interrupted
      if (!responseReceived)
      {
         pendingRequests.removeElement(request);    
         Trace.logError(
            strings[23],  //$NON-NLS-1$
            strings[17] + request.getRequestId() +  //$NON-NLS-1$
               strings[28]); //$NON-NLS-1$
      
   		// Indicate that no response was received
   		request.setErrorStatus(SnmpErrorStatus.TIMEOUT);
   	}
		return responseReceived;
   }

   /** 
    Cleanup the dispatcher service of threads and vectors.
    */
   protected void cleanup()
   {
      try
      {
         Assert.isNotEventDispatchThread();

         Trace.logInfo(strings[35],  //$NON-NLS-1$
                       strings[32]);  //$NON-NLS-1$ 
         Trace.logInfo(strings[34],  //$NON-NLS-1$
                       strings[37]); //$NON-NLS-1$

         requestSender.stopThreadAndWait(8000);
         Trace.logInfo(strings[33],  //$NON-NLS-1$
                       strings[31]);  //$NON-NLS-1$
         ThreadSnmpService.getSocket().close();
         Trace.logInfo(strings[38], //$NON-NLS-1$
                       strings[36]);    //$NON-NLS-1$
         responseReceiver.stopThreadAndWait(1000);
      }
        catch (Exception e) 
        {
        }
   }
   
   /** Instance variables */
   SnmpRequestSender requestSender;    // Waits for pending SnmpRequest objects and sends them
   ResponseReceiver responseReceiver;  // Waits for responses and adds them to response_queue
   BlockingQueue pendingRequests;      // Contains all pending SnmpRequest objects

   SnmpRequestDispatcher(DispatcherAccess access) throws SocketException
   {
      this();
   }

   private static final String strings[] = {
      decodeString(toXorChars("")), decodeString(toXorChars("")),   //$NON-NLS-1$//$NON-NLS-2$
      decodeString(toXorChars("")), decodeString(toXorChars("")),   //$NON-NLS-1$//$NON-NLS-2$
      decodeString(toXorChars("")), decodeString(toXorChars("")),   //$NON-NLS-1$//$NON-NLS-2$
      decodeString(toXorChars("")), decodeString(toXorChars("")),   //$NON-NLS-1$//$NON-NLS-2$
      decodeString(toXorChars("")), decodeString(toXorChars("")),   //$NON-NLS-1$//$NON-NLS-2$
      decodeString(toXorChars("")), decodeString(toXorChars("")),   //$NON-NLS-1$//$NON-NLS-2$
      decodeString(toXorChars("")), decodeString(toXorChars("")),   //$NON-NLS-1$//$NON-NLS-2$
      decodeString(toXorChars("")), decodeString(toXorChars("")),   //$NON-NLS-1$//$NON-NLS-2$
      decodeString(toXorChars("")), decodeString(toXorChars("")),   //$NON-NLS-1$//$NON-NLS-2$
      decodeString(toXorChars("")), decodeString(toXorChars("")),   //$NON-NLS-1$//$NON-NLS-2$
      decodeString(toXorChars("")), decodeString(toXorChars("")),   //$NON-NLS-1$//$NON-NLS-2$
      decodeString(toXorChars("")), decodeString(toXorChars("")),   //$NON-NLS-1$//$NON-NLS-2$
      decodeString(toXorChars("")), decodeString(toXorChars("")),   //$NON-NLS-1$//$NON-NLS-2$
      decodeString(toXorChars("")), decodeString(toXorChars("")),   //$NON-NLS-1$//$NON-NLS-2$
      decodeString(toXorChars("")), decodeString(toXorChars("")),   //$NON-NLS-1$//$NON-NLS-2$
      decodeString(toXorChars("")), decodeString(toXorChars("")),   //$NON-NLS-1$//$NON-NLS-2$
      decodeString(toXorChars("")), decodeString(toXorChars("")),   //$NON-NLS-1$//$NON-NLS-2$
      decodeString(toXorChars("")), decodeString(toXorChars("")),   //$NON-NLS-1$//$NON-NLS-2$
      decodeString(toXorChars("")), decodeString(toXorChars("")),   //$NON-NLS-1$//$NON-NLS-2$
      decodeString(toXorChars("")) }; //$NON-NLS-1$
    
       private static char[] toXorChars(String s)
   {
      char chars[] = s.toCharArray();
      if (chars.length == 1) {
         chars[0] ^= 88;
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
               k = 30;
               break;
            case 1:
               k = 6;
               break;
            case 2:
               k = 28;
               break;
            case 3:
               k = 73;
               break;
            default:
               k = 88;
         }
         arrayOfxor[j] = (char)(c ^ k);
         i++;
      }
      return new String(chars).intern();
   }
}
