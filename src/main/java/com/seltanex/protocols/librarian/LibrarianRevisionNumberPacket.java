/*
 * Carries a 32-bit revision ID, written as type byte 0x21 followed by a four-byte big-endian int.
 * Writing requires protocol version 11 or above. The no-argument constructor leaves revisionID at
 * 0.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianRevisionNumberPacket extends LibrarianPacket
{
    public static final int PACKET_TYPE = 0x21;
    
    public int revisionID;
    
    public LibrarianRevisionNumberPacket() { }
    
    public LibrarianRevisionNumberPacket(DataInput in) throws IOException
    {
        this.revisionID = in.readInt();
    }
    
    public LibrarianRevisionNumberPacket(int rev)
    {
        revisionID = rev;
    }
    
	@Override
	public void runHandler(LibrarianPacketHandler packetHandler)
	{
		packetHandler.revision(this);
	}
	
    @Override
    public void write(DataOutputStream out, int version) throws IOException
    {
        // Delegates to writePacket, so the version check applies here as well.
        writePacket(out, version, revisionID);
    }
    public static void writePacket(DataOutputStream out, int version, int revision) throws IOException
    {
        // The check runs before any byte is written, so a rejected call leaves the stream
        // untouched.
        if (version < 11)
        {
            throw new IllegalArgumentException("This packet requires protocol version 11 or greater.");
        }
        out.writeByte(PACKET_TYPE);
        out.writeInt(revision);
    }
}
