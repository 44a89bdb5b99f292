package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The answer to InfoCompactConfigurationQueryPacket: a u8 count, then for each variable its u8 id
 * and its value as a UTF string.
 */
public class InfoCompactConfigurationPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 0x20;

	public final int[] ids;
	public final String[] values;

	public InfoCompactConfigurationPacket(DataInput in) throws IOException
	{
		// The count and each id are u8, so one packet holds at most 255 variables, with ids from 0
		// to 255.
		int count = in.readUnsignedByte();
		ids = new int[count];
		values = new String[count];
		for(int i = 0; i < count; i++)
		{
			ids[i] = in.readUnsignedByte();
			values[i] = in.readUTF();
		}
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		// writeByte keeps only the low eight bits of the length and of each id.
		out.writeByte(ids.length);
		for(int i = 0; i < ids.length; i++)
		{
			out.writeByte(ids[i]);
			out.writeUTF(values[i]);
		}
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.compactConfigurationPacket(this);
	}
}
