/*
 * Names a library and an auxiliary library to detach from it, under type 0x1B. The wire order is
 * the target library name and then the detached name, while both the constructor and writePacket
 * take the detached name first. The stream constructor reads in wire order, so each name lands
 * back in its own field after a round trip.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianAuxiliaryLibraryDetachmentPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 0x1B;

    private final String libraryName;
    private final String detachLibraryName;
    
    
    public LibrarianAuxiliaryLibraryDetachmentPacket(DataInputStream in) throws IOException
    {
        super();
        // Reads the library name first, matching wire order; the caller must already have taken
        // the type byte.
        libraryName = in.readUTF();
        detachLibraryName = in.readUTF();
    }
    
    
    /**
     * Takes the detached name first, the reverse of its position on the wire.
     */
    public LibrarianAuxiliaryLibraryDetachmentPacket(String detachLibraryName, String libraryName)
    {
        super();
        this.libraryName = libraryName;
        this.detachLibraryName = detachLibraryName;
    }
    
    public String getDetachLibraryName() { return detachLibraryName; }
    public String getLibraryName() { return libraryName; }


    @Override
    public void write(DataOutputStream out, int version) throws IOException
    {
        switch (version)
        {
            default:
                out.writeByte(PACKET_TYPE);
                // The library name precedes the detached name; the reader relies on this sequence.
                out.writeUTF(libraryName);
                out.writeUTF(detachLibraryName);
        }
    }
    
    
    /**
     * Produces the same bytes as write, with the detached name as the first argument but written
     * second.
     */
    public static void writePacket(DataOutputStream out, int version, String detachLibraryName, String libraryName) throws IOException
    {
        switch (version)
        {
            default:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(libraryName);
                out.writeUTF(detachLibraryName);
        }
    }


    @Override
    public void runHandler(LibrarianPacketHandler packetHandler)
    {
        packetHandler.auxiliaryLibraryDetachmentPacket(this);
    }


    @Override
    public String toString()
    {
        // Shows the detached name first, in constructor order.
        return "{" + detachLibraryName +","+ libraryName +"}";
    }
    

    @Override
    public boolean equals(Object o1)
    {
        if(!(o1 instanceof LibrarianAuxiliaryLibraryDetachmentPacket))
            return false;
        
        LibrarianAuxiliaryLibraryDetachmentPacket o = (LibrarianAuxiliaryLibraryDetachmentPacket)o1;
        // Equal only when both names match.
        return o.libraryName.equals(libraryName) && o.detachLibraryName.equals(detachLibraryName);
    }
}
