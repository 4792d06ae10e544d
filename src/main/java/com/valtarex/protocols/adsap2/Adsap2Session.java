/*
 * Wraps one connected socket as an ADSAP2 message channel. startSession must run first, because it
 * completes TLS on SSL sockets and creates the streams; until then both streams are null. The
 * client side uses performRequest, which writes then reads, and the server side uses
 * processRequest, which reads then writes. Both sides encode through writeMessage and decode with
 * Adsap2Message.readMessage.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * An ADSAP2 session on a connected socket. The client side sends requests
 * with performRequest, the server side answers them with processRequest.
 */
public class Adsap2Session
{
    private Socket socket = null;
    private DataInputStream input = null;
    private DataOutputStream output = null;

    public Adsap2Session(Socket socket)
    {
        this.socket = socket;
    }

    /**
     * Completes the TLS handshake (on an SSL socket) and opens the message streams.
     */
    public void startSession()
        throws IOException
    {
        // getSession runs the TLS handshake now if it has not yet taken place, before any message
        // is sent.
        if(socket instanceof SSLSocket)
            ((SSLSocket)socket).getSession();
        input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        output = new DataOutputStream(socket.getOutputStream());
    }

    /**
     * Client side: sends the request and returns the reply read back.
     *
     * @exception ExceptionRequestFailed the reply does not answer the request
     */
    public synchronized Adsap2Message performRequest(Adsap2Message request)
        throws ExceptionRequestFailed, IOException
    {
        // The method is synchronized, so each write stays paired with its matching read and two
        // threads sharing a session cannot receive each other's replies.
        writeMessage(request);
        Adsap2Message reply = Adsap2Message.readMessage(input);
        if(!request.isReplyValid(reply))
        {
            Trace.logError("Adsap2Session.performRequest", "invalid reply to command " + request.getCommandId());
            throw new ExceptionRequestFailed();
        }
        return reply;
    }

    /**
     * Server side: reads one request, hands it to the handler and sends back its reply.
     */
    public void processRequest(InterfaceAdsap2RequestHandler handler)
        throws ExceptionRequestFailed, ExceptionNotSupported, IOException
    {
        Adsap2Message request = Adsap2Message.readMessage(input);
        // The handler identifies the client by the text form of its IP address.
        Adsap2Message reply = handler.handleRequest(socket.getInetAddress().getHostAddress(), request);
        // A null reply is treated as an error because the client waits for an answer to every
        // request.
        if(reply == null)
        {
            Trace.logError("Adsap2Session.processRequest", "no reply to command " + request.getCommandId());
            throw new ExceptionRequestFailed();
        }
        writeMessage(reply);
    }

    private void writeMessage(Adsap2Message message)
        throws ExceptionRequestFailed, IOException
    {
        byte data[] = message.toByteArray();
        if(data == null)
        {
            Trace.logError("Adsap2Session.writeMessage", "cannot encode command " + message.getCommandId());
            throw new ExceptionRequestFailed();
        }
        output.write(data);
        // Each message is flushed so it leaves at once instead of waiting in a buffer.
        output.flush();
    }
}
