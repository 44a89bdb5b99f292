/*
 * Carries one event value of a source, tagged with the subscription id it answers; write emits the
 * fields in the order the stream constructor reads them, and eventPacket receives the packet.
 */
package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** A value of an event source, for the filter or subscription that asked for it. */
public final class EventsEventPacket extends EventsPacket {

	public static final int PACKET_TYPE = 8;

	private final String sourceID;
	private final int eventValue;
	private final int subscriptionID;

	public EventsEventPacket(DataInput in) throws IOException {
		sourceID = in.readUTF();
		// After the id come two big-endian 32-bit ints, the value and then the subscription id,
		// and write must keep this order to match.
		eventValue = in.readInt();
		subscriptionID = in.readInt();
	}

	public String getSourceID() {
		return sourceID;
	}

	public int getEventValue() {
		return eventValue;
	}

	/**
	 * Boxes the stored int, so the result is never null.
	 */
	public Integer getSubscriptionID() {
		return subscriptionID;
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeUTF(sourceID);
		out.writeInt(eventValue);
		out.writeInt(subscriptionID);
	}

	@Override
	public void runHandler(EventsPacketHandler packetHandler) {
		packetHandler.eventPacket(this);
	}

	@Override
	public String toString() {
		return "{EventsEventPacket " + sourceID + "," + eventValue + "," + subscriptionID + "}";
	}
}
