/*
 * Request with an empty body: neither constructor reads or sets anything, write emits only type
 * byte 0, and SourceProtocol.eventSourceNotificationRequest sends it, while a receiving side hands
 * it to notificationPacket.
 */
package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Asks the daemon to describe its event sources, now and whenever they change. */
public final class EventsEventSourceNotificationRequestPacket extends EventsPacket {

	public static final int PACKET_TYPE = 0;

	/**
	 * Reads nothing, because the packet has no bytes beyond the type byte that the dispatcher
	 * already consumed.
	 */
	public EventsEventSourceNotificationRequestPacket(DataInput in) throws IOException {
	}

	public EventsEventSourceNotificationRequestPacket() {
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		out.writeByte(PACKET_TYPE);
	}

	@Override
	public void runHandler(EventsPacketHandler packetHandler) {
		packetHandler.notificationPacket(this);
	}

	@Override
	public String toString() {
		return "{EventsEventSourceNotificationRequestPacket}";
	}
}
