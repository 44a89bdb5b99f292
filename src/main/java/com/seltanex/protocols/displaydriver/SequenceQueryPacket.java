package com.seltanex.protocols.displaydriver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Request for the current sequence. It carries no payload, only the type byte.
 */
public class SequenceQueryPacket extends DisplayDriverPacket
{
	
	public static final int PACKET_TYPE = 1;

	/**
	 * Nothing is read, because the packet body is empty after the type byte.
	 */
	public SequenceQueryPacket(DataInputStream in)
	{
	}

	public SequenceQueryPacket()
	{
	}

	@Override
	public void write(DataOutputStream out, int version) throws IOException {
		out.writeByte(PACKET_TYPE);
	}

	@Override
	public int packetType() {
		return PACKET_TYPE;
	}

	@Override
	public void runHandler(PacketHandler packetHandler) {
		packetHandler.sequenceQueryPacket(this);
	}

	@Override
	public boolean equals(Object obj) {
		// like all SequenceQueryPackets, this object has no member variables so it's also
		// equal if it is of the same class
		return (obj instanceof SequenceQueryPacket);
	}
	
	@Override
	public String toString() {
		return "{SequenceQueryPacket}";
	}
}
