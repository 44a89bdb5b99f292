/*
 * Encoded as the single type byte 13 with no body to read. Unlike the font packets, writePacket
 * has no version switch, and the version argument is ignored.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * a request for the current photocell limits
 */
public class InfoGetPhotocellLimitsPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 13;
	
	public InfoGetPhotocellLimitsPacket()
	{
	}
	
	public InfoGetPhotocellLimitsPacket(DataInput in) throws IOException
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
		h.getPhotocellLimitsPacket(this);
	}

	@Override
	public String toString()
	{
		return "{InfoGetPhotocellLimitsPacket}";
	}

	@Override
	public boolean equals(Object obj)
	{
		// With no fields, every instance is equal to every other.
		if( !(obj instanceof InfoGetPhotocellLimitsPacket) )
			return false;
		return true;
	}
}
