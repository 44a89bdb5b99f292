/*
 * Requests the active library with a packet that has no payload, so its whole wire form is the
 * single type byte 0xC; runHandler passes it to activeLibraryQueryPacket.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianActiveLibraryQueryPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 0xC;

    
    /**
     * Reads nothing, since nothing follows the type byte that the caller has already read.
     */
    public LibrarianActiveLibraryQueryPacket(DataInputStream in) throws IOException
    {
        super();
    }
    
    
    public LibrarianActiveLibraryQueryPacket()
    {
        super();
    }
    

    @Override
    public void write(DataOutputStream out, int version) throws IOException
    {
        // All versions fall to default and write the same single byte.
        switch (version)
        {
            default:
                out.writeByte(PACKET_TYPE);
        }
    }
    
    
    /**
     * Lets senders emit the byte without creating an instance.
     */
    public static void writePacket(DataOutputStream out, int version) throws IOException
    {
        switch (version)
        {
            default:
                out.writeByte(PACKET_TYPE);
        }
    }


    @Override
    public void runHandler(LibrarianPacketHandler packetHandler)
    {
        packetHandler.activeLibraryQueryPacket(this);
    }


    @Override
    public String toString()
    {
        return "{LibrarianActiveLibraryQueryPacket}";
    }

    
    @Override
    public boolean equals(Object o1)
    {
        // Any two instances of this class compare equal.
        if(!(o1 instanceof LibrarianActiveLibraryQueryPacket))
            return false;
        
        return true; // no instance variables to compare
    }
}
