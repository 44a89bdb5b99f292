/*
 * Represents either a query for a configuration id or an assignment of a value to it, with a null
 * value marking the query. On the wire the id is followed by a flag byte and a string in both
 * cases, with an empty string filling the slot for a query. The stream constructor reads that
 * layout back, and runHandler passes the packet to the handler's configuration callback.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoConfigurationPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 0x13;
	
	private String id;
	private String value;

	public InfoConfigurationPacket()
	{
		this.id = null;
		this.value = null;
	}

	public InfoConfigurationPacket(String id, String value)
	{
		this.id = id;
		this.value = value;
	}

	public InfoConfigurationPacket(DataInput in) throws IOException
	{
		this.id = in.readUTF();
		// Any flag other than 1 is treated as a query.
		if(in.readUnsignedByte() == 1)
		{
			this.value = in.readUTF();
		}
		else
		{
			this.value = null;
			// The placeholder string is still consumed so the stream stays aligned with the next
			// packet.
			in.readUTF();
		}
	}
	
	public boolean isQuery()
	{
		return value == null;
	}
	
	public String getID()
	{
		return id;
	}
	
	public String getValue()
	{
		return value;
	}
	
	public void setID(String id)
	{
		this.id = id;
	}
	
	public void setValue(String value)
	{
		this.value = value;
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		writePacket(out, protocolVersion, id, value);
	}

	public static void writePacket(DataOutput out, int version, String id, String value) throws IOException
	{
		// Version 0 is rejected with an IOException before any byte is written.
		switch(version)
		{
			case 0:
				throw new IOException("Configuration packets may not be issued when connected via Info Protocol version 2 or later.");
			default:
				out.writeByte(PACKET_TYPE);
				out.writeUTF(id);
				if(value == null)
				{
					out.writeByte(0);
					// An empty string keeps the layout the same as for a value packet; for
					// example, a query for id "speed" writes the type byte, "speed", 0 and "".
					out.writeUTF("");
				}
				else
				{
					out.writeByte(1);
					out.writeUTF(value);
				}
		}
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.configurationPacket(this);
	}
	
	@Override
	public String toString() 
	{
		return "id=" + id + ", value=" + value;
	}
	
	@Override
	public boolean equals(Object other)
	{
		if(!(other instanceof InfoConfigurationPacket))
			return false;
		InfoConfigurationPacket that = (InfoConfigurationPacket) other;
		// a null value marks a query packet
		return id.equals(that.id) && (value == null ? that.value == null : value.equals(that.value));
	}
}
