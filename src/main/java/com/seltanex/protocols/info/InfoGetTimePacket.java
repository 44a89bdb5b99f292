/*
 * Encoded as type byte 11 alone. Reading consumes nothing, and writing ignores the protocol
 * version.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * a request for the current time in the sign
 */
public class InfoGetTimePacket extends InfoPacket
{
	public static final int PACKET_TYPE = 11;
	
	public InfoGetTimePacket()
	{
	}
	
	public InfoGetTimePacket(DataInput in) throws IOException
	{
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		writePacket(out, protocolVersion);
	}
	
	public static void writePacket(DataOutput out, int version) throws IOException
	{
		out.writeByte(PACKET_TYPE);
	}
	
	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.getTimePacket(this);
	}

	@Override
	public String toString()
	{
		return "{InfoGetTimePacket}";
	}

	@Override
	public boolean equals(Object obj)
	{
		// The class has no state, so the instanceof test alone decides equality.
		if( !(obj instanceof InfoGetTimePacket) )
			return false;
		return true;
	}
}
