/*
 * Carries a list of small ids for a compact configuration query. It is decoded from a stream body
 * or encoded with a leading type byte, and runHandler hands it to a packet handler. On the wire it
 * is one count byte followed by one byte per id, so the count and each id lie in 0 to 255.
 */
package com.seltanex.protocols.info;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class InfoCompactConfigurationQueryPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 0x1F;

	public int[] ids;

	public InfoCompactConfigurationQueryPacket(DataInputStream in) throws IOException
	{
		// The count is unsigned, so a count of 0 yields a zero-length array and no further bytes
		// are read.
		int count = in.readUnsignedByte();
		ids = new int[count];
		for(int i = 0; i < count; i++)
		{
			ids[i] = in.readUnsignedByte();
		}
	}
	
	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		write(out, protocolVersion, ids);
	}
	
	public static void write(DataOutput out, int protocolVersion, int[] ids) throws IOException
	{
		// Versions 0 through 12 are refused, and only 13 and above produce bytes.
		switch(protocolVersion)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
				throw new UnsupportedOperationException("the compact configuration packet is not supported on protocol versions less than 8 (v=" + protocolVersion + ")");
			default:
				out.writeByte(PACKET_TYPE);
				// writeByte keeps only the low 8 bits, so the length and every id must be at most
				// 255 to read back unchanged; for example, 300 would be written as 44.
				out.writeByte(ids.length);
				for(int id : ids)
				{
					out.writeByte(id);
				}
		}
	}
	
	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.compactConfigurationQueryPacket(this);
	}
}
