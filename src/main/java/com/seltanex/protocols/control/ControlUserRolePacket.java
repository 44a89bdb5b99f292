/*
 * Carries a username and that user's roles under type byte 9; handlers receive it through
 * userRolePacket.
 */
package com.seltanex.protocols.control;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class ControlUserRolePacket extends ControlPacket
{
    public static final int PACKET_ID = 9;
    
    public String username;
    public String[] roles;
    
    
	public ControlUserRolePacket(String username, String[] roles)
	{
	    this.username = username;
	    this.roles = roles;
	}
	
	public ControlUserRolePacket(final DataInput in) throws IOException
	{
        username = in.readUTF();
        
	    // Unsigned byte, so from 0 to 255 roles, and zero gives an empty array.
	    int count = in.readUnsignedByte();
	    
        roles = new String[count];
        
        for (int i = 0; i < count; ++i)
        {
            roles[i] = in.readUTF();
        }
	}

	
	@Override
	public void runHandler(ControlPacketHandler packetHandler)
	{
	    packetHandler.userRolePacket(this);
	}
	
    @Override
    public void write(final DataOutputStream out, final int version) throws IOException
    {
        writePacket(out, version, username, roles);
    }
	
    /**
     * Layout: the type byte, the username, a one-byte role count, then each role as a modified-UTF
     * string.
     */
    public static void writePacket(final DataOutputStream out, final int version, final String username, final String[] roles) throws IOException
    {
        out.writeByte(PACKET_ID);
        out.writeUTF(username);
        // The reader takes this as an unsigned byte, so roles must hold at most 255 entries for
        // the strings that follow to be read correctly.
        out.writeByte(roles.length);
        for( String role : roles )
            out.writeUTF(role);
    }
}
