/*
 * Carries a category and a component id as two strings, category first in both the stream
 * constructor and write, and hands the packet to clearNotesPacket behind type byte 0x0A.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Clears the notes of one component, as InfoSetComponentNotesPacket sets them.
 */
public class InfoClearNotesPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 0x0A;

	public final String category;
	public final String id;

	public InfoClearNotesPacket(DataInput in) throws IOException
	{
		// Both fields are strings, so reading them in the other order would still decode without
		// error but would name the wrong component.
		category = in.readUTF();
		id = in.readUTF();
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		out.writeUTF(category);
		out.writeUTF(id);
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.clearNotesPacket(this);
	}
}
