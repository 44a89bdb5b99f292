/*
 * Names a graphics data source by id: it inherits the id reading, ordering and equality of
 * EventsSourcePacket, writes type byte 4 before the id, and dispatches to
 * graphicsSourceInformationPacket.
 */
package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Describes a graphics data source. */
public final class EventsGraphicsSourceInformationPacket extends EventsSourcePacket {

	public static final int PACKET_TYPE = 4;

	public EventsGraphicsSourceInformationPacket(DataInput in) throws IOException {
		super(in);
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeUTF(sourceID);
	}

	@Override
	public void runHandler(EventsPacketHandler packetHandler) {
		packetHandler.graphicsSourceInformationPacket(this);
	}
}
