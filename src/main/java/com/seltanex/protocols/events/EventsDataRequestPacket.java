/*
 * Carries one source ID as a writeUTF string after the type byte 13.
 */
package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Asks once for the current value of a source. */
public final class EventsDataRequestPacket extends EventsPacket {

	public static final int PACKET_TYPE = 13;

	private final String sourceID;

	/**
	 * Reads just the ID, so the caller must have consumed the type byte already.
	 */
	public EventsDataRequestPacket(DataInput in) throws IOException {
		sourceID = in.readUTF();
	}

	public EventsDataRequestPacket(String sourceID) {
		this.sourceID = sourceID;
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeUTF(sourceID);
	}

	@Override
	public void runHandler(EventsPacketHandler packetHandler) {
		packetHandler.dataRequestPacket(this);
	}

	@Override
	public String toString() {
		return "{EventsDataRequestPacket " + sourceID + "}";
	}
}
