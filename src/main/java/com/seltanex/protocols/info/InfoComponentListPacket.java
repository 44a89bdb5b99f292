/*
 * Pairs a category with an array of component names. The wire body is the category string, an
 * unsigned 16-bit count and then that many strings. The stream constructor mirrors writePacket's
 * order, and runHandler dispatches to the handler's component list callback.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class InfoComponentListPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 0x04;

	String category;
	String[] components;

	public InfoComponentListPacket(String category, String[] components)
	{
		this.category = category;
		this.components = components;
	}

	public InfoComponentListPacket(DataInput in) throws IOException
	{
		this.category = in.readUTF();
		// The count is read as unsigned, so counts from 0 to 65535 are accepted, and zero gives an
		// empty array.
		int len = in.readUnsignedShort();
		components = new String[len];
		for(int i = 0; i < len; i++)
		{
			components[i] = in.readUTF();
		}
	}

	public String getCategory()
	{
		return category;
	}

	/**
	 * Returns the stored array itself, so changes the caller makes to it show in this packet.
	 */
	public String[] getComponents()
	{
		return components;
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		writePacket(out, protocolVersion, category, components);
	}

	public static void writePacket(DataOutput out, int version, String category, String[] components) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		out.writeUTF(category);
		// writeShort keeps only the low 16 bits, so more than 65535 names would not read back as
		// the same count.
		out.writeShort(components.length);
		for(int i = 0; i < components.length; i++)
		{
			out.writeUTF(components[i]);
		}
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.componentListPacket(this);
	}

	@Override
	public String toString() 
	{
		return category;
	}
	
	@Override
	public boolean equals(Object other)
	{
		if(!(other instanceof InfoComponentListPacket))
			return false;
		InfoComponentListPacket that = (InfoComponentListPacket) other;
		// Arrays.equals compares element by element and treats two null arrays as equal.
		return category.equals(that.category) && Arrays.equals(components, that.components);
	}
}
