/*
 * Asks about one component identified by category and id. writePacket puts both strings after the
 * type byte, the stream constructor reads them back in the same order, and runHandler hands the
 * packet to the handler's component query callback. The version argument does not change the
 * bytes.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoComponentQueryPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 0x05;

	String category;
	String id;

	public InfoComponentQueryPacket(String category, String id)
	{
		this.category = category;
		this.id = id;
	}

	public InfoComponentQueryPacket(DataInput in) throws IOException
	{
		this.category = in.readUTF();
		this.id = in.readUTF();
	}

	public String getCategory()
	{
		return category;
	}

	public String getId()
	{
		return id;
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		writePacket(out, protocolVersion, category, id);
	}

	public static void writePacket(DataOutput out, int version, String category, String id) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		out.writeUTF(category);
		out.writeUTF(id);
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.componentQueryPacket(this);
	}

	@Override
	public String toString() 
	{
		// Joins category and id with a comma and a space; for example, category "net" and id
		// "eth0" give "net, eth0".
		return category + ", " + id;
	}
	
	@Override
	public boolean equals(Object other)
	{
		if(!(other instanceof InfoComponentQueryPacket))
			return false;
		InfoComponentQueryPacket that = (InfoComponentQueryPacket) other;
		// Equality uses both fields and needs a non-null category and id on this packet.
		return category.equals(that.category) && id.equals(that.id);
	}
}
