/*
 * Carries a single source id: the constructor reads it, write puts type byte 17 before it, and
 * runHandler hands the packet to sourceConnectionRequestPacket.
 */
package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** A source program asks the daemon to take its source. */
public final class EventsSourceConnectionRequestPacket extends EventsPacket {

	public static final int PACKET_TYPE = 17;

	private final String sourceID;

	public EventsSourceConnectionRequestPacket(DataInput in) throws IOException {
		// readUTF and writeUTF prefix the string with a 16-bit byte length, so an id must encode
		// to at most 65535 bytes or write throws UTFDataFormatException.
		sourceID = in.readUTF();
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeUTF(sourceID);
	}

	@Override
	public void runHandler(EventsPacketHandler packetHandler) {
		packetHandler.sourceConnectionRequestPacket(this);
	}

	@Override
	public String toString() {
		return "{EventsSourceConnectionRequestPacket " + sourceID + "}";
	}
}
