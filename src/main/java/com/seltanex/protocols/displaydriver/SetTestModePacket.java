/*
 * Switches test mode on or off using a single byte after the type byte, and routes itself to the
 * handler's setTestModePacket callback.
 */
package com.seltanex.protocols.displaydriver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SetTestModePacket extends DisplayDriverPacket
{

	public static final int PACKET_TYPE = 9;
	
	/**
	 * Package-visible and mutable through setOn, so a packet can be changed before it is written.
	 */
	boolean on;
	
	public SetTestModePacket(DataInputStream in) throws IOException {
		// Only 1 means on; 0 and any other byte mean off.
		int val = in.readUnsignedByte();
		on = val == 1;
	}
	
	public SetTestModePacket(boolean on) {
		this.on = on;
	}
	
	public boolean getOn() {
		return on;
	}
	
	public void setOn(boolean on) {
		this.on = on;
	}

	@Override
	public void write(DataOutputStream out, int version) throws IOException {
		SetTestModePacket.writePacket(out, version, on);
	}

	/**
	 * Writes two bytes for every version: the type, then 1 or 0.
	 */
	public static void writePacket(DataOutputStream out, int version, boolean on) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		if(on)
			out.writeByte(1);
		else
			out.writeByte(0);
	}

	@Override
	public int packetType() {
		return PACKET_TYPE;
	}

	@Override
	public void runHandler(PacketHandler packetHandler) {
		packetHandler.setTestModePacket(this);
	}
	
	@Override
	public String toString() {
		return "{" + on + "}";
	}
	
	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof SetTestModePacket))
			return false;
		SetTestModePacket o = (SetTestModePacket) o1;
		return on == o.on;
	}
}
