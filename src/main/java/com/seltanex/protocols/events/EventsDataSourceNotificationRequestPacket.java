package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Asks the daemon to describe its text and graphics data sources, now and whenever they
 * change. */
public final class EventsDataSourceNotificationRequestPacket extends EventsPacket {

	public static final int PACKET_TYPE = 2;

	/**
	 * This packet has no body, so nothing is read. The next byte is the type of the following
	 * packet.
	 */
	public EventsDataSourceNotificationRequestPacket(DataInput in) throws IOException {
	}

	public EventsDataSourceNotificationRequestPacket() {
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		out.writeByte(PACKET_TYPE);
	}

	@Override
	public void runHandler(EventsPacketHandler packetHandler) {
		// The event-source request calls the same method name; overloading picks the call by
		// packet class.
		packetHandler.notificationPacket(this);
	}

	@Override
	public String toString() {
		return "{EventsDataSourceNotificationRequestPacket}";
	}
}
