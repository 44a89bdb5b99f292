/*
 * Carries a source id, an argument and the subscription id given to that pair.
 * SourceProtocol.subscriptionSuccess builds one from these fields to answer, and the stream
 * constructor decodes the same layout; write emits the fields in the order the constructor reads
 * them, and subscriptionSuccessPacket receives the packet.
 */
package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Confirms a data subscription of a source with an argument, and gives its id. */
public final class EventsSubscriptionSuccessPacket extends EventsPacket {

	public static final int PACKET_TYPE = 10;

	private final String sourceID;
	private final String argument;
	/**
	 * Read and written as a full 32-bit int, so any int value round-trips unchanged.
	 */
	private final int subscriptionID;

	public EventsSubscriptionSuccessPacket(DataInput in) throws IOException {
		sourceID = in.readUTF();
		argument = in.readUTF();
		subscriptionID = in.readInt();
	}

	/**
	 * Stores the strings as given; write calls writeUTF on both, so a null source id or argument
	 * throws a NullPointerException only when the packet is sent.
	 */
	public EventsSubscriptionSuccessPacket(String sourceID, String argument, int subscriptionID) {
		this.sourceID = sourceID;
		this.argument = argument;
		this.subscriptionID = subscriptionID;
	}

	public String getSourceID() {
		return sourceID;
	}

	public String getArgument() {
		return argument;
	}

	public int getSubscriptionID() {
		return subscriptionID;
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeUTF(sourceID);
		out.writeUTF(argument);
		out.writeInt(subscriptionID);
	}

	@Override
	public void runHandler(EventsPacketHandler packetHandler) {
		packetHandler.subscriptionSuccessPacket(this);
	}

	@Override
	public String toString() {
		return "{EventsSubscriptionSuccessPacket " + sourceID + "," + argument + "," + subscriptionID + "}";
	}
}
