/*
 * Carries one boolean for a sign shutdown, read and written with DataInput's boolean encoding
 * after the type byte, and dispatched to signShutdownPacket.
 */
package com.seltanex.protocols.displaydriver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SignShutdownPacket extends DisplayDriverPacket
{

	public static final int PACKET_TYPE = 6;

	private final boolean on;

	public SignShutdownPacket(DataInputStream in) throws IOException {
		// readBoolean treats any nonzero byte as true, so a 2 reads as on, and writeBoolean later
		// sends it back as 1.
		on = in.readBoolean();
	}

	public SignShutdownPacket(boolean on) {
		this.on = on;
	}

	public boolean on() {
		return on;
	}

	@Override
	public void write(DataOutputStream out, int version) throws IOException {
		SignShutdownPacket.writePacket(out, version, on);
	}

	/**
	 * The layout is the same for every version: the type byte, then 1 or 0.
	 */
	public static void writePacket(DataOutputStream out, int version, boolean on) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		out.writeBoolean(on);
	}

	@Override
	public int packetType() {
		return PACKET_TYPE;
	}

	@Override
	public void runHandler(PacketHandler packetHandler) {
		packetHandler.signShutdownPacket(this);
	}
	
	@Override
	public String toString() {
		return "{" + on + "}";
	}
	
	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof SignShutdownPacket))
			return false;
		SignShutdownPacket o = (SignShutdownPacket) o1;
		return on == o.on;
	}
}
