/*
 * Requests the user list; on the wire it is only type byte 5, with no body.
 */
package com.seltanex.protocols.control;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class ControlListUserPacket extends ControlPacket
{
    public static final int PACKET_ID = 5;
	        
    public ControlListUserPacket()
    {
    }

    /**
     * Reads nothing, since the packet has no fields after its type byte.
     */
    public ControlListUserPacket(DataInput in) throws IOException
    {
    }

    
    @Override
    public void runHandler(ControlPacketHandler packetHandler)
    {
        packetHandler.listUserPacket(this);
    }
    
    @Override
    public void write(DataOutputStream out, int version) throws IOException
    {
        writePacket(out, version);
    }
    
    /**
     * Writes just the type byte.
     */
    public static void writePacket(DataOutputStream out, int version) throws IOException
    {
        out.writeByte(PACKET_ID);
    }
}
