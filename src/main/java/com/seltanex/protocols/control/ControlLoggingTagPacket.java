/*
 * Carries one logging tag string after type byte 7; handlers receive it through loggingTagPacket.
 */
package com.seltanex.protocols.control;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class ControlLoggingTagPacket extends ControlPacket
{
    public static final int PACKET_ID = 7;
    
    /**
     * Final, so the tag is fixed once the packet is constructed or read.
     */
    public final String tag;

    public ControlLoggingTagPacket(String tag)
    {
        this.tag = tag;
    }

    /**
     * Reads only the tag, because the type byte has already been consumed by
     * ControlProtocol.readPacket.
     */
    public ControlLoggingTagPacket(DataInput in) throws IOException
    {
        tag = in.readUTF();
    }

    @Override
    public void runHandler(ControlPacketHandler packetHandler)
    {
        packetHandler.loggingTagPacket(this);
    }
    
    @Override
    public void write(DataOutputStream out, int version) throws IOException
    {
        writePacket(out, version, tag);
    }
    
    public static void writePacket(DataOutputStream out, int version, String tag) throws IOException
    {
        out.writeByte(PACKET_ID);
        out.writeUTF(tag);
    }
}
