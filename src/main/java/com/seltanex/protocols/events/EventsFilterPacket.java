package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Asks for the events of a source. A filter (protocol version 0) passes every event of the
 * source; a subscription asks for an event whenever the value has moved by more than threshold,
 * and at least every period seconds.
 */
public final class EventsFilterPacket extends EventsPacket {

	public static final int PACKET_TYPE = 6;

	private final String sourceID;
	private final boolean subscription;
	private final int threshold;
	private final int period;

	public EventsFilterPacket(DataInput in) throws IOException {
		sourceID = in.readUTF();
		// Only 1 marks a subscription; every other byte reads as a filter. Threshold and period
		// are read in both cases.
		subscription = in.readUnsignedByte() == 1;
		threshold = in.readInt();
		period = in.readInt();
	}

	/** A filter. */
	public EventsFilterPacket(String sourceID) {
		// A filter still writes threshold and period, both as 0, so the body length is the same
		// for both kinds.
		this(sourceID, false, 0, 0);
	}

	/** A subscription. */
	public EventsFilterPacket(String sourceID, int threshold, int period) {
		this(sourceID, true, threshold, period);
	}

	private EventsFilterPacket(String sourceID, boolean subscription, int threshold, int period) {
		this.sourceID = sourceID;
		this.subscription = subscription;
		this.threshold = threshold;
		this.period = period;
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeUTF(sourceID);
		// The flag and both ints are always written, so the reader parses the body without first
		// knowing the kind.
		out.writeByte(subscription ? 1 : 0);
		out.writeInt(threshold);
		out.writeInt(period);
	}

	@Override
	public void runHandler(EventsPacketHandler packetHandler) {
		// The flag, not the protocol version, picks the callback.
		if (subscription)
			packetHandler.subscriptionPacket(this);
		else
			packetHandler.filterPacket(this);
	}

	@Override
	public String toString() {
		return "{EventsFilterPacket " + sourceID + "," + subscription + "," + threshold + "," + period + "}";
	}
}
