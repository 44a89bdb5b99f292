/*
 * Asks to switch the active user, written as type byte 0 followed by the user name as one
 * modified-UTF string.
 */
package com.seltanex.protocols.control;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class ControlSwitchUserPacket extends ControlPacket
{
	private static final int PACKET_ID = 0;

	
	public String user;
	
	public ControlSwitchUserPacket(String name)
	{
	    user = name;
	}
	
	/**
	 * Reads only the name, because the type byte has already been consumed by
	 * ControlProtocol.readPacket.
	 */
	public ControlSwitchUserPacket(DataInput in) throws IOException
	{
	    user = in.readUTF();
	}

	
	@Override
	public void runHandler(ControlPacketHandler packetHandler)
	{
	    packetHandler.switchUserPacket(this);
	}
	
    @Override
    public void write(final DataOutputStream out, final int version) throws IOException
    {
        writePacket(out, version, user);
    }
	
    /**
     * Static so that ControlProtocol.switchUser can write it directly.
     */
    public static void writePacket(final DataOutputStream out, final int version, final String username) throws IOException
    {
        out.writeByte(PACKET_ID);
        out.writeUTF(username);
    }
}
