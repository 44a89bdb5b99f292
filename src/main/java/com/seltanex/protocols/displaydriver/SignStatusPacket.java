/*
 * Carries a one-byte status code from the sign and dispatches it to signStatusPacket. The meaning
 * of each code is left to the handler.
 */
package com.seltanex.protocols.displaydriver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SignStatusPacket extends DisplayDriverPacket
{

	public static final int PACKET_TYPE = 8;

	private final int code;

	public SignStatusPacket(DataInputStream in) throws IOException {
		// The code is read as unsigned, so received codes are always 0 to 255.
		code = in.readUnsignedByte();
	}

	public SignStatusPacket(int code) {
		this.code = code;
	}

	public int code() {
		return code;
	}

	@Override
	public void write(DataOutputStream out, int version) throws IOException {
		SignStatusPacket.writePacket(out, version, code);
	}

	/**
	 * The switch has only a default branch, so every version uses the same layout. The code is
	 * masked to its low 8 bits, so 300 is sent as 44. The packet read back then holds 44 and does
	 * not equal the original.
	 */
	public static void writePacket(DataOutputStream out, int version, int code) throws IOException
	{
		switch (version)
		{
			default:
				out.writeByte(PACKET_TYPE);
				out.writeByte(code & 0xff);
		}
	}

	@Override
	public int packetType() {
		return PACKET_TYPE;
	}

	@Override
	public void runHandler(PacketHandler packetHandler) {
		packetHandler.signStatusPacket(this);
	}
	
	@Override
	public String toString() {
		return "{" + code + "}";
	}
	
	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof SignStatusPacket))
			return false;
		SignStatusPacket o = (SignStatusPacket) o1;
		return code == o.code;
	}
}
