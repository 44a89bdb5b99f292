/*
 * Names one event source by id: the EventsSourcePacket constructor reads the id, and write puts
 * type byte 1 before it, so a decoded packet re-encodes to the same bytes.
 */
package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Describes an event source of the daemon. */
public final class EventsEventDescriptionPacket extends EventsSourcePacket {

	public static final int PACKET_TYPE = 1;

	public EventsEventDescriptionPacket(DataInput in) throws IOException {
		super(in);
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeUTF(sourceID);
	}

	@Override
	public void runHandler(EventsPacketHandler packetHandler) {
		packetHandler.descriptionPacket(this);
	}
}
