/*
 * Names a library and an auxiliary library to attach to it, under type 0x1A. On the wire the
 * target library's name comes first and the attached name second, while both the constructor and
 * writePacket take the attached name first. The stream constructor reads in wire order, so a round
 * trip keeps each name in its own field.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianAuxiliaryLibraryAttachmentPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 0x1A;

    private final String libraryName;
    private final String attachLibraryName;
    
    
    public LibrarianAuxiliaryLibraryAttachmentPacket(DataInputStream in) throws IOException
    {
        super();
        // Reads the target library name before the attached name, following wire order; the type
        // byte must already be consumed.
        libraryName = in.readUTF();
        attachLibraryName = in.readUTF();
    }
    
    
    /**
     * Parameter order is the attached name and then the library name, the reverse of the wire
     * order.
     */
    public LibrarianAuxiliaryLibraryAttachmentPacket(String attachLibraryName, String libraryName)
    {
        super();
        this.libraryName = libraryName;
        this.attachLibraryName = attachLibraryName;
    }
    
    public String getAttachLibraryName() { return attachLibraryName; }
    public String getLibraryName() { return libraryName; }


    @Override
    public void write(DataOutputStream out, int version) throws IOException
    {
        switch (version)
        {
            default:
                out.writeByte(PACKET_TYPE);
                // The library name goes out before the attached name; the stream constructor
                // depends on this order.
                out.writeUTF(libraryName);
                out.writeUTF(attachLibraryName);
        }
    }
    
    
    /**
     * Same bytes as write. Callers pass the attached name first, yet it is written second.
     */
    public static void writePacket(DataOutputStream out, int version, String attachLibraryName, String libraryName) throws IOException
    {
        switch (version)
        {
            default:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(libraryName);
                out.writeUTF(attachLibraryName);
        }
    }


    @Override
    public void runHandler(LibrarianPacketHandler packetHandler)
    {
        packetHandler.auxiliaryLibraryAttachmentPacket(this);
    }


    @Override
    public String toString()
    {
        // Shows the attached name first, following constructor order rather than wire order.
        return "{" + attachLibraryName +","+ libraryName +"}";
    }
    

    @Override
    public boolean equals(Object o1)
    {
        if(!(o1 instanceof LibrarianAuxiliaryLibraryAttachmentPacket))
            return false;
        
        LibrarianAuxiliaryLibraryAttachmentPacket o = (LibrarianAuxiliaryLibraryAttachmentPacket)o1;
        // Both names must match for two packets to be equal.
        return o.libraryName.equals(libraryName) && o.attachLibraryName.equals(attachLibraryName);
    }
}
