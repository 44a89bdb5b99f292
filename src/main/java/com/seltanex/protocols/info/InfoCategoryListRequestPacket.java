/*
 * Request with no body: the constructor reads nothing, write emits only type byte 0x01, and
 * runHandler passes the packet to categoryListRequestPacket.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoCategoryListRequestPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 0x01;

	public InfoCategoryListRequestPacket(DataInput in) throws IOException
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
		h.categoryListRequestPacket(this);
	}
}
