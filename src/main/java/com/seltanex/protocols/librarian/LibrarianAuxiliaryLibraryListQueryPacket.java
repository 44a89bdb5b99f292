/*
 * Asks for the auxiliary library list of one named library, under type 0x1C. The wire form is the
 * type byte followed by the name, and runHandler passes the packet to
 * auxiliaryLibraryListQueryPacket.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianAuxiliaryLibraryListQueryPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 0x1C;

    private final String libraryName;
    
    
    public LibrarianAuxiliaryLibraryListQueryPacket(DataInputStream in) throws IOException
    {
        super();
        // Reads only the name; the type byte must already have been consumed by the caller.
        libraryName = in.readUTF();
    }
    
    
    public LibrarianAuxiliaryLibraryListQueryPacket(String libraryName)
    {
        super();
        this.libraryName = libraryName;
    }
    
    public String getLibraryName() { return libraryName; }


    @Override
    public void write(DataOutputStream out, int version) throws IOException
    {
        // Every version takes the default branch, so the encoding is the same for all versions.
        switch (version)
        {
            default:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(libraryName);
        }
    }
    
    
    /**
     * Writes the same bytes as write, without building an instance.
     */
    public static void writePacket(DataOutputStream out, int version, String libraryName) throws IOException
    {
        switch (version)
        {
            default:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(libraryName);
        }
    }


    @Override
    public void runHandler(LibrarianPacketHandler packetHandler)
    {
        packetHandler.auxiliaryLibraryListQueryPacket(this);
    }


    @Override
    public String toString()
    {
        // Shows only the library name in braces.
        return "{" + libraryName +"}";
    }
    

    @Override
    public boolean equals(Object o1)
    {
        if(!(o1 instanceof LibrarianAuxiliaryLibraryListQueryPacket))
            return false;
        
        LibrarianAuxiliaryLibraryListQueryPacket o = (LibrarianAuxiliaryLibraryListQueryPacket)o1;
        // Equality depends on the library name alone.
        return o.libraryName.equals(libraryName);
    }
}
