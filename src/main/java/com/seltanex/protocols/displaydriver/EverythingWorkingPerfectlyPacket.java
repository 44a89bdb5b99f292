/*
 * A payload-free status message of type 7: writePacket emits only the type byte, reading consumes
 * nothing more, and any two instances are equal.
 */
package com.seltanex.protocols.displaydriver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class EverythingWorkingPerfectlyPacket extends DisplayDriverPacket {
	public static final int PACKET_TYPE=7;

	/**
	 * Reads nothing, because the type byte has already been consumed.
	 */
	public EverythingWorkingPerfectlyPacket (DataInputStream in) throws IOException {
	}

	public EverythingWorkingPerfectlyPacket() {
		
	}

	public void write(DataOutputStream out,int version) throws IOException {
		writePacket(out,version);
	}

	static public void writePacket(DataOutputStream out,int version) throws IOException {
		out.writeByte(PACKET_TYPE);
	}

	public int packetType() { return PACKET_TYPE; }
	
	public void runHandler(PacketHandler packetHandler) {
		packetHandler.everythingWorkingPerfectlyPacket(this);
	}

	public String toString() {
		return "{EverythingWorkingPerfectlyPacket}";
	}

	public boolean equals(Object obj) {
		if(!(obj instanceof EverythingWorkingPerfectlyPacket)) return false;
		return true;
	}
}
