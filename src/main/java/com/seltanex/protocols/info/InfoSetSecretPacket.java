/*
 * Delivers a byte array named secret as packet type 0x12, prefixed by a 2-byte length, and is
 * dispatched to setSecretPacket.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class InfoSetSecretPacket extends InfoPacket
{
	
	public static final int PACKET_TYPE = 0x12; // 18
	byte[] secret;
	
	public InfoSetSecretPacket(byte[] secret)
	{
		this.secret = secret;
	}
	
	public InfoSetSecretPacket(DataInput in) throws IOException
	{
		// The length is unsigned, from 0 to 65535; 0 yields an empty array and readFully then
		// reads nothing.
		int length = in.readUnsignedShort();
		secret = new byte[length];

		// Blocks until every byte has arrived, or throws EOFException if the stream ends first.
		in.readFully(secret);
	}
	
	public byte[] getSecret()
	{
		return secret;
	}

	@Override public void write(DataOutput out, int protocolVersion) throws IOException
	{
		writePacket(out, protocolVersion, secret);
	}
	
	public static void writePacket(DataOutput out, int version, byte[] secret) throws IOException
	{
		// Version 0 is refused; every other version writes the full packet.
		switch (version) {
			case 0:
				throw new IllegalArgumentException("Set Secret packets may not be issued when connected via Info Protocol version 1.");
			default:
				out.writeByte(PACKET_TYPE);

				// The mask keeps the low 16 bits of the length, matching the reader's
				// readUnsignedShort.
				out.writeShort(secret.length&0xffff);
				out.write(secret);
		}
	}
	
	@Override public void runHandler(InfoPacketHandler h)
	{
		h.setSecretPacket(this);
	}
	
	@Override public String toString()
	{
		return Arrays.toString(secret);
	}
	
	@Override public boolean equals(Object other) 
	{
		if(!(other instanceof InfoSetSecretPacket)) {
			return false;
		}
		
		InfoSetSecretPacket o = (InfoSetSecretPacket)other;
		// Compares the contents of the two arrays, not their references.
		return Arrays.equals(secret, o.secret);
	}
}
