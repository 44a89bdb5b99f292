/*
 * Asks the unit for its font list; the packet is the type byte alone, so the stream constructor
 * reads nothing, and InfoProtocol.requestFontList sends it.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoFontListRequestPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 0x10;

	public InfoFontListRequestPacket()
	{
	}

	public InfoFontListRequestPacket(DataInput in) throws IOException
	{
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		out.writeByte(PACKET_TYPE);
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.fontListRequestPacket(this);
	}
}
