/*
 * Asks the receiver to reboot, as a packet of type 0x1a with no body, and is dispatched to the
 * handler's rebootPacket.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoRebootPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 0x1a;
	
	
	public InfoRebootPacket() {}
	
	/**
	 * Reads nothing, because the writer emits only the type byte, which the caller has already
	 * consumed.
	 */
	public InfoRebootPacket(DataInput in) throws IOException {}
	
	@Override public void write(DataOutput out, int protocolVersion) throws IOException
	{
		writePacket(out, protocolVersion);
	}
	
	public static void writePacket(DataOutput out, int version) throws IOException
	{
		// Version 0 is refused; every other version writes just the type byte.
		switch (version) {
			case 0:
				throw new IllegalArgumentException("Reboot packets may not be issued when connected via Info Protocol version 2 or later.");
			default:
				// The packet has no payload beyond its type byte.
				out.writeByte(PACKET_TYPE);
		}
	}
	
	@Override public void runHandler(InfoPacketHandler h)
	{
		h.rebootPacket(this);
	}
	
	@Override
	public String toString()
	{
		return "{InfoRebootPacket}";
	}
	
	@Override
	public boolean equals(Object other) 
	{
		// With no fields, any two reboot packets are equal.
		return other instanceof InfoRebootPacket;
	}
}
