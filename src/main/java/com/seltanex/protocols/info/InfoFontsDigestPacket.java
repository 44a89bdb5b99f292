/*
 * Carries a font digest as the packet body after type byte 21. The reading constructor takes
 * exactly 16 bytes, while writePacket sends whatever array it is given, so a sent hash must be 16
 * bytes long to read back.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class InfoFontsDigestPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 21;

	byte[] hash;

	/**
	 * Stores the caller's array itself, so later changes to it show up in the packet.
	 */
	public InfoFontsDigestPacket(byte[] hash)
	{
		this.hash = hash;
	}

	public InfoFontsDigestPacket(DataInput in) throws IOException
	{
		hash = new byte[16];
		in.readFully(hash);
	}

	/**
	 * Returns the internal array, not a copy.
	 */
	public byte[] getMD5()
	{
		return hash;
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		writePacket(out, protocolVersion, hash);
	}

	public static void writePacket(DataOutput out, int version, byte[] hash) throws IOException
	{
		switch(version)
		{
			default:
				out.writeByte(PACKET_TYPE);
				out.write(hash);
				return;
		}
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.fontsDigestPacket(this);
	}

	@Override
	public String toString()
	{
		// Bytes print as signed decimals, so 0xff shows as -1.
		return Arrays.toString(hash);
	}


	@Override
	public boolean equals(Object obj)
	{
		if( !(obj instanceof InfoFontsDigestPacket) )
			return false;
		InfoFontsDigestPacket other = (InfoFontsDigestPacket)obj;
		// Compares the arrays by content; two null hashes count as equal.
		return Arrays.equals(hash, other.hash);
	}
}
