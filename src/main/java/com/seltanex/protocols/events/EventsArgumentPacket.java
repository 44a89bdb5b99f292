/*
 * Carries a source ID and an argument as two writeUTF strings after the type byte 16.
 */
package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Tells the daemon an argument that a source program takes. */
public final class EventsArgumentPacket extends EventsPacket {

	public static final int PACKET_TYPE = 16;

	private final String sourceID;
	private final String argument;

	/**
	 * Reads only the two strings, so the caller must have consumed the type byte already.
	 */
	public EventsArgumentPacket(DataInput in) throws IOException {
		sourceID = in.readUTF();
		argument = in.readUTF();
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeUTF(sourceID);
		out.writeUTF(argument);
	}

	@Override
	public void runHandler(EventsPacketHandler packetHandler) {
		packetHandler.argumentPacket(this);
	}

	@Override
	public String toString() {
		return "{EventsArgumentPacket " + sourceID + "," + argument + "}";
	}
}
