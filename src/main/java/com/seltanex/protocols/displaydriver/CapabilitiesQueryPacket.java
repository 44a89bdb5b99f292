/*
 * Asks the peer for its capabilities. It has no payload, so its wire form is only the type byte 2,
 * and any instance equals any other.
 */
package com.seltanex.protocols.displaydriver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CapabilitiesQueryPacket extends DisplayDriverPacket {
	public static final int PACKET_TYPE=2;

	/**
	 * Nothing to read, because the dispatcher has already taken the type byte.
	 */
	public CapabilitiesQueryPacket (DataInputStream in) {
	}

	public CapabilitiesQueryPacket() {
		
	}

	public void write(DataOutputStream out,int version) throws IOException {
		out.writeByte(PACKET_TYPE);
	}

	public int packetType() { return PACKET_TYPE; }
	
	public void runHandler(PacketHandler packetHandler) {
		packetHandler.capabilitiesQueryPacket(this);
	}

	public boolean equals(Object obj) {
		return (obj instanceof CapabilitiesQueryPacket);
	}

	public String toString() {
		return "{CapabilitiesQueryPacket}";
	}
	
}
