package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A Time Adjustment Packet carries a corrected current time, used to revise the
 * receiver's notion of the time. On the wire the time is an unsigned 32-bit
 * offset from 1400000000.
 */
public class InfoTimeAdjustmentPacket extends InfoPacket
{

	public static final int PACKET_TYPE = 0x29; // 41

	public long correctTime;
	
	public InfoTimeAdjustmentPacket(DataInput in) throws IOException
	{
		// The mask reads the 32 bits unsigned, so the result ranges from 1400000000 to 5694967295.
		correctTime = (in.readInt() & 0xffffffffL) + 1400000000L;
	}


	@Override public void write(DataOutput out, int protocolVersion) throws IOException
	{
		writePacket(out, protocolVersion, correctTime);
	}
	
	public static void writePacket(DataOutput out, int protocolVersion, long correctTime) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		// The cast keeps the low 32 bits, so times outside that range wrap: 1399999999 is sent as
		// 0xFFFFFFFF and read back as 5694967295.
		out.writeInt((int)(correctTime - 1400000000L));
	}

	@Override public void runHandler(InfoPacketHandler h)
	{
		h.adjustTime(this);
	}
}
