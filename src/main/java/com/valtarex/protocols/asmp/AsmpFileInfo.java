/*
 * Describes a file by name, type and size; the name is fixed at construction, while type and size
 * can be changed later through setters.
 */
package com.valtarex.protocols.asmp;

public class AsmpFileInfo
{
    private String filename = "";
    /**
     * A file built from a name alone defaults to temporary with size 0; fileType is meant to hold
     * one of the two FILE_TYPE constants, but setFileType accepts any int.
     */
    private int fileType = AsmpFileInfo.FILE_TYPE_TEMPORARY;
    private long fileSize = 0L;
    
    public final static int FILE_TYPE_PERMANENT = 1;
    public final static int FILE_TYPE_TEMPORARY = 2;
    
    public AsmpFileInfo( String filename )
    {
        this.filename = filename;
    }
    
    public AsmpFileInfo( String filename, int fileType, long fileSize )
    {
        this.filename = filename;
        this.fileType = fileType;
        this.fileSize = fileSize;
    }

    public String getFilename()
    {
        return filename;
    }

    public int getFileType()
    {
        return fileType;
    }

    public void setFileType( int fileType )
    {
        this.fileType = fileType;
    }

    public long getFileSize()
    {
        return fileSize;
    }

    public void setFileSize( long fileSize )
    {
        this.fileSize = fileSize;
    }

}
