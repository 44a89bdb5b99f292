/*
 * Carries one category name as a modified UTF-8 string: the stream constructor reads it, write
 * puts type byte 0x09 before it, and clearCategoryNotesPacket receives the packet.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Clears the notes of every component in the category.
 */
public class InfoClearCategoryNotesPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 0x09;

	public final String category;

	public InfoClearCategoryNotesPacket(DataInput in) throws IOException
	{
		// Holds no component id, unlike InfoClearNotesPacket, because the packet applies to the
		// whole category.
		category = in.readUTF();
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		out.writeUTF(category);
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.clearCategoryNotesPacket(this);
	}
}
