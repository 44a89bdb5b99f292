/*
 * Reports an outcome code such as SUCCESS, FAILURE or ERROR, written as type byte 5's neighbour 2
 * followed by a single byte.
 */
package com.seltanex.protocols.control;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class ControlResultPacket extends ControlPacket
{
    public static final int PACKET_ID = 2;
    
    final int value;
    
    public ControlResultPacket(int value)
    {
        this.value = value;
    }

    public ControlResultPacket(DataInput in) throws IOException
    {
        // Read as an unsigned byte, so only values from 0 to 255 survive the round trip through
        // writeByte.
        value = in.readUnsignedByte();
    }

    
    @Override
    public void runHandler(ControlPacketHandler packetHandler)
    {
        packetHandler.resultPacket(this);
    }
    
    @Override
    public void write(DataOutputStream out, int version) throws IOException
    {
        writePacket(out, version, value);
    }
    
    public static void writePacket(DataOutputStream out, int protocolVersion, int value) throws IOException
    {
        out.writeByte(PACKET_ID);
        out.writeByte(value);
    }
}
