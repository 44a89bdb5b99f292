/*
 * Request to rename a library from oldName to newName. On the wire it is type byte 0x15 followed
 * by both names as DataOutput.writeUTF strings, each with a two-byte length prefix. The instance
 * write and the static writePacket produce the same bytes. The stream constructor reads them back
 * in the same order.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Packet to rename a library.
 */
public final class LibrarianRenameLibraryPacket extends LibrarianPacket
{
    /**
     * 0x15 is 21, which is the case readPacket uses for this class. writePacket writes the literal
     * 0x15, so the two values must change together.
     */
    public static int PACKET_TYPE = 0x15;
    
    private final String oldName;
    private final String newName;
    
    public LibrarianRenameLibraryPacket(DataInputStream in) throws IOException
    {
        // Reads must follow the write order, old name first, or the two names swap.
        this.oldName = in.readUTF();
        this.newName = in.readUTF();
    }
    
    public LibrarianRenameLibraryPacket(String oldName, String newName)
    {
        this.newName = newName;
        this.oldName = oldName;
    }

    public String getOriginalName()
    {
        return oldName;
    }
    
    public String getNewName()
    {
        return newName;
    }
    
    @Override
    public void write(DataOutputStream out, int version) throws IOException
    {
        switch(version)
        {
        default:
            out.writeByte(PACKET_TYPE);
            // writeUTF throws UTFDataFormatException when a name encodes to more than 65535 bytes,
            // and NullPointerException when a name is null.
            out.writeUTF(oldName);
            out.writeUTF(newName);
            break;
        }
    }
    
    public static void writePacket(DataOutputStream out, int version, String oldName, String newName) throws IOException
    {
        switch(version)
        {
        default:
            out.writeByte(0x15);
            out.writeUTF(oldName);
            out.writeUTF(newName);
            break;
        }
    }
    
    @Override
    public void runHandler(LibrarianPacketHandler packetHandler)
    {
        packetHandler.renameLibraryPacket(this);
    }

    public String toString()
    {
        return "{"+oldName+","+newName+"}";
    }
    
    @Override
    public boolean equals(Object o1) 
    {
    	if(!(o1 instanceof LibrarianRenameLibraryPacket)) 
    		return false;
    	
    	LibrarianRenameLibraryPacket o = (LibrarianRenameLibraryPacket)o1;
    	// Two packets are equal only when both names match exactly, case included.
    	return oldName.equals(o.oldName) && newName.equals(o.newName);
    }
}
