/*
 * Names one component by category and id for deregistration. The stream constructor reads the two
 * strings in the same order that writePacket writes them after its type byte. runHandler passes
 * the packet to the handler's deregistration callback, and writePacket writes the same bytes for
 * every version number.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoComponentDeregistrationPacket extends InfoPacket
{
	private static final int PACKET_TYPE = 0x06;

	String category;
	String id;

	public InfoComponentDeregistrationPacket(String category, String id)
	{
		this.category = category;
		this.id = id;
	}

	/**
	 * Reads only the body; the type byte emitted by writePacket is not consumed here.
	 */
	public InfoComponentDeregistrationPacket(DataInput in) throws IOException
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
		h.componentDeregistrationPacket(this);
	}

	@Override
	public String toString()
	{
		return "{category:" + category + ", id" + id + "}";
	}

	@Override
	public boolean equals(Object other)
	{
		if(!(other instanceof InfoComponentDeregistrationPacket))
			return false;
		InfoComponentDeregistrationPacket that = (InfoComponentDeregistrationPacket) other;
		// Both strings of this packet are dereferenced, so category and id must be non-null here.
		return category.equals(that.category) && id.equals(that.id);
	}
}
