/*
 * Asks the peer for font descriptions with a packet that has no body. Whether the request is for
 * ntcip fonts is carried only by which of two type codes is written. The reading constructor reads
 * nothing and takes that flag from its caller.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoFontsDescriptionRequestPacket extends InfoPacket
{
	public static final int PACKET_TYPE1 = 22;
	public static final int PACKET_TYPE2 = 30;

	private final boolean ntcip;

	public InfoFontsDescriptionRequestPacket(boolean ntcip)
	{
		this.ntcip = ntcip;
	}

	/**
	 * Consumes no bytes; the flag passed in is kept as it is.
	 */
	public InfoFontsDescriptionRequestPacket(DataInput in, boolean ntcip) throws IOException
	{
		this.ntcip = ntcip;
	}

	public boolean requestIsForNtcipFonts()
	{
		return ntcip;
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		writePacket(out, protocolVersion, ntcip);
	}

	public static void writePacket(DataOutput out, int version, boolean ntcip) throws IOException
	{
		// Versions 0 and 1 know only type 22, so an ntcip request sent at those versions looks the
		// same as a plain one. From version 2 on, the flag chooses type 30.
		switch(version)
		{
			case 0:
			case 1:
				out.writeByte(PACKET_TYPE1);
				break;
			default:
				if(ntcip)
				{
					out.writeByte(PACKET_TYPE2);
				}
				else
				{
					out.writeByte(PACKET_TYPE1);
				}
				break;
		}
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.fontsDescriptionRequestPacket(this);
	}

	@Override
	public String toString()
	{
		return "{InfoFontsDescriptionRequestPacket:" + ntcip + "}";
	}

	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof InfoFontsDescriptionRequestPacket))
		{
			return false;
		}

		InfoFontsDescriptionRequestPacket other = (InfoFontsDescriptionRequestPacket) obj;
		return this.ntcip == other.ntcip;
	}

}
