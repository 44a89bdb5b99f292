/*
 * Asks for the font digest. At every protocol version the packet is only the type byte 20, and
 * reading it consumes nothing.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoFontsDigestRequestPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 20;
	
	public InfoFontsDigestRequestPacket()
	{
	}
	
	public InfoFontsDigestRequestPacket(DataInput in) throws IOException
	{
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		writePacket(out, protocolVersion);
	}
	
	public static void writePacket(DataOutput out, int version) throws IOException
	{
		switch(version)
		{
			default:
				out.writeByte(PACKET_TYPE);
				return;
		}
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.fontsDigestRequestPacket(this);
	}

	@Override
	public String toString()
	{
		return "{InfoFontsDigestRequestPacket}";
	}


	/**
	 * The class has no state, so any two instances are equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if( !(obj instanceof InfoFontsDigestRequestPacket) )
			return false;
		return true;
	}
}
