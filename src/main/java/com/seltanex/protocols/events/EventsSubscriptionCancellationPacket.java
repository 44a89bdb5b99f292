package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Cancels a data subscription; the daemon sends it back once the subscription is gone. replyTo
 * is the handler that a daemon in the same program answers; it is not sent.
 */
public final class EventsSubscriptionCancellationPacket extends EventsPacket {

	public static final int PACKET_TYPE = 11;

	private final EventsPacketHandler replyTo;
	/**
	 * Not final, so setSubscriptionID can change the id after construction. write sends whatever
	 * it holds at that time.
	 */
	private int subscriptionID;

	public EventsSubscriptionCancellationPacket(DataInput in) throws IOException {
		// Read from the stream, the packet has no local handler to answer.
		replyTo = null;
		subscriptionID = in.readInt();
	}

	public EventsSubscriptionCancellationPacket(EventsPacketHandler replyTo, int subscriptionID) {
		this.replyTo = replyTo;
		this.subscriptionID = subscriptionID;
	}

	public EventsPacketHandler getReplyTo() {
		return replyTo;
	}

	public int getSubscriptionID() {
		return subscriptionID;
	}

	/**
	 * Unboxing a null Integer throws NullPointerException.
	 */
	public void setSubscriptionID(Integer subscriptionID) {
		this.subscriptionID = subscriptionID;
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeInt(subscriptionID);
	}

	@Override
	public void runHandler(EventsPacketHandler packetHandler) {
		packetHandler.subscriptionCancellationPacket(this);
	}

	@Override
	public String toString() {
		return "{EventsSubscriptionCancellationPacket " + subscriptionID + "}";
	}
}
