/*
 * Asks the peer for its display intensity as packet type 5. It has no payload, so it is written as
 * the type byte alone, and any instance equals any other.
 */
package com.seltanex.protocols.displaydriver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DisplayIntensityQueryPacket extends DisplayDriverPacket {
	public static final int PACKET_TYPE=5;
	
	/**
	 * Nothing remains to read once the type byte has been consumed.
	 */
	public DisplayIntensityQueryPacket (DataInputStream in) {
	}

	public DisplayIntensityQueryPacket() {
		
	}

	public int packetType() { return PACKET_TYPE; }
	
	public void write(DataOutputStream out,int version) throws IOException {
		out.writeByte(PACKET_TYPE);
	}
	
	public void runHandler(PacketHandler packetHandler) {
		packetHandler.displayIntensityQueryPacket(this);
	}

	public boolean equals(Object obj) {
		return (obj instanceof DisplayIntensityQueryPacket);
	}

	public String toString() {
		return "{DisplayIntensityQueryPacket}";
	}
	
}
