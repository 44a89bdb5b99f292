/*
 * Carries one library name under type byte 0xD; EmbededLibrarianProtocol.setActiveLibrary sends
 * it. The wire form is the type byte followed by the name in writeUTF form, and runHandler passes
 * the packet to activeLibraryPacket.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianActiveLibraryPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 0xD;

    private final String libraryName;
    
    
    public LibrarianActiveLibraryPacket(DataInputStream in) throws IOException
    {
        super();
        // Reads only the name, so the caller must already have consumed the type byte that write
        // puts first.
        libraryName = in.readUTF();
    }
    
    
    public LibrarianActiveLibraryPacket(String name)
    {
        super();
        libraryName = name;
    }
    
    public String getLibraryName() { return libraryName; }


    @Override
    public void write(DataOutputStream out, int version) throws IOException
    {
        // Every version falls to default, so all versions share one encoding.
        switch (version)
        {
            default:
                out.writeByte(PACKET_TYPE);
                // writeUTF adds a two-byte length and throws UTFDataFormatException if the encoded
                // name exceeds 65535 bytes.
                out.writeUTF(libraryName);
        }
    }
    
    
    /**
     * Emits the same bytes as write without building a packet object.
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

    
    public int packetType()
    {
        return PACKET_TYPE;
    }

    
    @Override
    public void runHandler(LibrarianPacketHandler packetHandler)
    {
        packetHandler.activeLibraryPacket(this);
    }


    @Override
    public String toString()
    {
        return "{" + libraryName +"}";
    }
    

    @Override
    public boolean equals(Object o1)
    {
        if(!(o1 instanceof LibrarianActiveLibraryPacket))
            return false;
        
        LibrarianActiveLibraryPacket o = (LibrarianActiveLibraryPacket)o1;
        // Equality rests on the library name alone.
        return o.libraryName.equals(libraryName);
    }
}
