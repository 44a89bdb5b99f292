/*
 * Requests the components in one category. The packet carries only a category string, which
 * writePacket writes after the type byte and the stream constructor reads back, and runHandler
 * passes it to the handler's list request callback. writePacket ignores the version and writes the
 * same bytes for all versions.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoComponentListRequestPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 0x03;

	String category;

	public InfoComponentListRequestPacket(String category)
	{
		this.category = category;
	}

	public InfoComponentListRequestPacket(DataInput in) throws IOException
	{
		this.category = in.readUTF();
	}

	public String getCategory()
	{
		return category;
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		writePacket(out, protocolVersion, category);
	}

	public static void writePacket(DataOutput out, int version, String category) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		out.writeUTF(category);
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.componentListRequestPacket(this);
	}

	@Override
	public String toString() 
	{
		return category;
	}
	
	@Override
	public boolean equals(Object other)
	{
		if(!(other instanceof InfoComponentListRequestPacket))
			return false;
		InfoComponentListRequestPacket that = (InfoComponentListRequestPacket) other;
		// Only the category decides equality, and this packet's category must be non-null.
		return category.equals(that.category);
	}
}
