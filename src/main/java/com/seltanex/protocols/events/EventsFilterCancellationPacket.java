/*
 * Decodes and re-encodes a source id and a one-byte flag, and runHandler picks one of two handler
 * callbacks by that flag, so one packet type serves both filter and subscription cancellation.
 */
package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Tells the client that the events of a source stopped, for its filter or its subscription. */
public final class EventsFilterCancellationPacket extends EventsPacket {

	public static final int PACKET_TYPE = 7;

	private final String sourceID;
	private final boolean subscription;

	public EventsFilterCancellationPacket(DataInput in) throws IOException {
		sourceID = in.readUTF();
		// Only a byte equal to 1 marks a subscription; 0, or any other value such as 2, decodes as
		// a filter, and write then re-encodes it as 0.
		subscription = in.readUnsignedByte() == 1;
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeUTF(sourceID);
		out.writeByte(subscription ? 1 : 0);
	}

	@Override
	public void runHandler(EventsPacketHandler packetHandler) {
		if (subscription)
			packetHandler.subscriptionCancellationPacket(this);
		else
			packetHandler.filterCancellationPacket(this);
	}

	@Override
	public String toString() {
		return "{EventsFilterCancellationPacket " + sourceID + "," + subscription + "}";
	}
}
