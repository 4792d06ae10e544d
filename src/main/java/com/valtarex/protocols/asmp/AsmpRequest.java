/*
 * Tracks one request by command ID and sequence number. It starts in STATE_WAITING and moves to
 * STATE_DONE when setResponse is given the reply.
 */
package com.valtarex.protocols.asmp;

public class AsmpRequest
{
    public final static int STATE_WAITING = 1;
    public final static int STATE_DONE = 2;
    
    private int state = STATE_WAITING;
    private int sequence = 0;
    private int commandID = 0;
    private byte[] data = null;
    
    public AsmpRequest( byte[] data, int commandID, int sequence )
    {
        this.data = data;
        this.commandID = commandID;
        this.sequence = sequence;
    }
    
    public int getState()
    {
        return state;
    }
    
    /**
     * Overwrites data, command ID and sequence with the response's values, so afterwards the
     * object describes the reply rather than the original request. The response must be non-null,
     * and nothing here moves the state back to waiting.
     */
    public void setResponse( AsmpRequest response )
    {
        this.data = response.getData();
        this.commandID = response.getCommandID();
        this.sequence = response.getSequence();
        this.state = AsmpRequest.STATE_DONE;
    }
    
    public byte[] getData()
    {
        return data;
    }

    public int getSequence()
    {
        return sequence;
    }
    public int getCommandID()
    {
        return commandID;
    }
}
