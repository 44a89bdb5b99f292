/*
 * Carries a library name and its list of auxiliary library names under type 0x1D. The wire form is
 * the type byte, the library name, a 16-bit count and then each name in writeUTF form. The stream
 * constructor reads the same layout once the caller has taken the type byte.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class LibrarianAuxiliaryLibraryListPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 0x1D;

    private final String libraryName;
    private final String[] auxLibraries;
    
    
    public LibrarianAuxiliaryLibraryListPacket(DataInputStream in) throws IOException
    {
        super();
        libraryName = in.readUTF();
        // The count is read unsigned, so it ranges from 0 to 65535; zero yields an empty array and
        // no names are read.
        int count = in.readUnsignedShort();
        auxLibraries = new String[count];
        for (int i = 0; i < count; i++)
            auxLibraries[i] = in.readUTF();
    }
    
    
    public LibrarianAuxiliaryLibraryListPacket(String[] auxLibraries, String libraryName)
    {
        super();
        this.libraryName = libraryName;
        // The array is stored as given, not copied, and getAuxiliaryLibraries returns that same
        // array, so a change made through either reference shows in the packet.
        this.auxLibraries = auxLibraries;
    }
    
    public String[] getAuxiliaryLibraries() { return auxLibraries; }
    
    public String getLibraryName() { return libraryName; }


    @Override
    public void write(DataOutputStream out, int version) throws IOException
    {
        switch (version)
        {
            default:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(libraryName);
                // writeShort keeps the low 16 bits of the length. Three names, for example, write
                // 0x0003, which readUnsignedShort on the other side turns back into 3.
                out.writeShort(auxLibraries.length);
                for (int i = 0; i < auxLibraries.length; i++)
                    out.writeUTF(auxLibraries[i]);
        }
    }


    /**
     * Same layout as write, for callers that hold only the array and the name.
     */
    public static void writePacket(DataOutputStream out, int version, String[] auxLibraries, String libraryName) throws IOException
    {
        switch (version)
        {
            default:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(libraryName);
                out.writeShort(auxLibraries.length);
                for (int i = 0; i < auxLibraries.length; i++)
                    out.writeUTF(auxLibraries[i]);
        }
    }


    @Override
    public void runHandler(LibrarianPacketHandler packetHandler)
    {
        packetHandler.auxiliaryLibraryListPacket(this);
    }


    @Override
    public String toString()
    {
        // Arrays.toString lists the names in order, followed by the library name.
        return "{" + Arrays.toString(auxLibraries) +","+ libraryName +"}";
    }


    @Override
    public boolean equals(Object o1)
    {
        if(!(o1 instanceof LibrarianAuxiliaryLibraryListPacket))
            return false;
        
        LibrarianAuxiliaryLibraryListPacket o = (LibrarianAuxiliaryLibraryListPacket)o1;
        // Arrays.equals compares element by element, so the same names in a different order make
        // the packets unequal.
        return o.libraryName.equals(libraryName) && Arrays.equals(o.auxLibraries, auxLibraries);
    }
}
