/*
 * Carries a source id and the rejected argument as two modified UTF-8 strings, read and written in
 * the same order, and delivers them through invalidArgumentPacket.
 */
package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Refuses a data subscription: the source does not take the argument. */
public final class EventsInvalidArgumentPacket extends EventsPacket {

	public static final int PACKET_TYPE = 12;

	private final String sourceID;
	private final String argument;

	public EventsInvalidArgumentPacket(DataInput in) throws IOException {
		// The two strings are told apart only by their own length prefixes, so reading them in the
		// other order would swap the fields without any error.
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
		packetHandler.invalidArgumentPacket(this);
	}

	@Override
	public String toString() {
		return "{EventsInvalidArgumentPacket " + sourceID + "," + argument + "}";
	}
}
