/*
 * Decodes and encodes a list of category names and hands it to categoryListPacket; the names sit
 * in a public final array that callers read directly.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Wire layout: type byte, a u16 count, then the category names as modified UTF-8 strings.
 */
public class InfoCategoryListPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 0x02;

	public final String[] categories;

	public InfoCategoryListPacket(DataInput in) throws IOException
	{
		// The count is unsigned, 0 to 65535, and a count of zero gives an empty array; write keeps
		// only the low 16 bits of the length, so more than 65535 names would not decode as sent.
		categories = new String[in.readUnsignedShort()];
		for(int i = 0; i < categories.length; i++)
		{
			categories[i] = in.readUTF();
		}
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		out.writeShort(categories.length);
		for(String category : categories)
		{
			out.writeUTF(category);
		}
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.categoryListPacket(this);
	}
}
