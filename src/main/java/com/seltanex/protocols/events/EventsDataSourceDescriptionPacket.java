/*
 * Carries a source ID as a writeUTF string and its kind as one unsigned byte, after the type byte
 * 19.
 */
package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** A source program describes its source: 0 event, 1 text, 2 graphics. */
public final class EventsDataSourceDescriptionPacket extends EventsPacket {

	public static final int PACKET_TYPE = 19;

	private final String sourceID;
	private final int kind;

	/**
	 * Reads the ID and kind in the order write() sends them; the type byte must already be
	 * consumed.
	 */
	public EventsDataSourceDescriptionPacket(DataInput in) throws IOException {
		sourceID = in.readUTF();
		kind = in.readUnsignedByte();
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeUTF(sourceID);
		// Only the low eight bits of kind are written, so a value read back is always 0 to 255.
		out.writeByte(kind);
	}

	@Override
	public void runHandler(EventsPacketHandler packetHandler) {
		packetHandler.dataSourceDescriptionPacket(this);
	}

	@Override
	public String toString() {
		return "{EventsDataSourceDescriptionPacket " + sourceID + "," + kind + "}";
	}
}
