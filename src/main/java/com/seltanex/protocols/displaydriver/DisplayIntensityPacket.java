/*
 * Carries a display intensity as packet type 4: the type byte followed by one unsigned byte.
 */
package com.seltanex.protocols.displaydriver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DisplayIntensityPacket extends DisplayDriverPacket {
	public static final int PACKET_TYPE=4;

	private final int intensity;
	
	public DisplayIntensityPacket (DataInputStream in) throws IOException {
		// Reads 0..255, because the dispatcher has already consumed the type byte.
		intensity = in.readUnsignedByte();
	}

	public DisplayIntensityPacket(int intensity) {
		this.intensity = intensity;
	}

	public int intensity() { return intensity; }

	public void write(DataOutputStream out,int version) throws IOException {
		writePacket(out,version,intensity);
	}

	static public void writePacket(DataOutputStream out,int version,int intensity) throws IOException {
		out.writeByte(PACKET_TYPE);
		// writeByte keeps only the low 8 bits, so an intensity of 300 is sent as 44; only values
		// 0..255 survive a round trip.
		out.writeByte(intensity);
	}

	public int packetType() { return PACKET_TYPE; }
	
	public void runHandler(PacketHandler packetHandler) {
		packetHandler.displayIntensityPacket(this);
	}

	public boolean equals(Object obj) {
		if(!(obj instanceof DisplayIntensityPacket)) return false;
		DisplayIntensityPacket other=(DisplayIntensityPacket)obj;
		// Equality depends on the intensity alone.
		return other.intensity == intensity;
	}

	public String toString() {
		return "{ intensity: "+intensity+" }";
	}
	
}
