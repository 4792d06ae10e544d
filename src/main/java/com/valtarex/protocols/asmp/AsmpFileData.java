/*
 * Holds one numbered block of file content, pairing a block number with its byte payload.
 */
package com.valtarex.protocols.asmp;

public class AsmpFileData
{
    private byte[] data = null;
    private int blockNumber = 0;
    
    public AsmpFileData( int blockNumber )
    {
        this.blockNumber = blockNumber;
    }
    
    public AsmpFileData( int blockNumber, byte[] data )
    {
        this.blockNumber = blockNumber;
        this.data = data;
    }
    
    public byte[] getData()
    {
        // A missing payload reads as a zero-length array so callers need no null check; otherwise
        // the stored array itself is returned, not a copy.
        if ( data == null )
            return new byte[0];
        return data;
    }

    public void setData( byte[] data )
    {
        this.data = data;
    }

    public int getBlockNumber()
    {
        return blockNumber;
    }

    public void setBlockNumber( int blockNumber )
    {
        this.blockNumber = blockNumber;
    }

}
