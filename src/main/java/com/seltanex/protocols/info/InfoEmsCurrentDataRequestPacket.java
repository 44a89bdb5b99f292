/*
 * Requests current EMS data with a packet that has no body. writePacket emits just the type byte,
 * the stream constructor reads nothing, and runHandler passes the request to the handler's EMS
 * current data request callback.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoEmsCurrentDataRequestPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 0x24;

	public InfoEmsCurrentDataRequestPacket()
	{
	}

	/**
	 * No bytes follow the type byte, so the input is left untouched.
	 */
	public InfoEmsCurrentDataRequestPacket(DataInput in) throws IOException
	{
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		writePacket(out, protocolVersion);
	}

	public static void writePacket(DataOutput out, int version) throws IOException
	{
		// Version 0 is refused, and every other version writes only the type byte.
		switch(version)
		{
			case 0:
				throw new IllegalArgumentException("EMS Current Data Request Packets may not be issued when connected via Info Protocol version 1.");
			default:
				out.writeByte(PACKET_TYPE);
		}
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.emsCurrentDataRequestPacket(this);
	}

	@Override
	public String toString() 
	{
		return "{InfoEmsCurrentDataRequestPacket}";
	}
	
	@Override
	public boolean equals(Object other)
	{
		// All instances of this class are equal, since the packet holds no data.
		if(!(other instanceof InfoEmsCurrentDataRequestPacket))
			return false;
		return true;
	}
}
