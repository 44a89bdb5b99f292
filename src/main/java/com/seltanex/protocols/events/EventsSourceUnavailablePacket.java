/*
 * Names a source by id that is gone; as an EventsSourcePacket it equals any other source packet
 * with the same id, so it can match that source's entry in a list.
 */
package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Tells the client that a source is gone. */
public final class EventsSourceUnavailablePacket extends EventsSourcePacket {

	public static final int PACKET_TYPE = 5;

	public EventsSourceUnavailablePacket(DataInput in) throws IOException {
		super(in);
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeUTF(sourceID);
	}

	@Override
	public void runHandler(EventsPacketHandler packetHandler) {
		packetHandler.sourceUnavailablePacket(this);
	}
}
