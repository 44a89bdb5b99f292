/*
 * Carries the current text of one source as two strings, the source id and then the text.
 * SourceProtocol.sendTextData uses the field constructor, the stream constructor decodes the
 * layout that write produces, and textDataPacket receives the packet.
 */
package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** The current text of a text data source. */
public final class EventsTextDataPacket extends EventsPacket {

	public static final int PACKET_TYPE = 14;

	private final String sourceID;
	private final String data;

	public EventsTextDataPacket(DataInput in) throws IOException {
		sourceID = in.readUTF();
		// The text travels as modified UTF-8 with a 16-bit length prefix, so its encoded form is
		// capped at 65535 bytes.
		data = in.readUTF();
	}

	public EventsTextDataPacket(String sourceID, String data) {
		this.sourceID = sourceID;
		this.data = data;
	}

	public String getSourceID() {
		return sourceID;
	}

	public String getData() {
		return data;
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeUTF(sourceID);
		out.writeUTF(data);
	}

	@Override
	public void runHandler(EventsPacketHandler packetHandler) {
		packetHandler.textDataPacket(this);
	}

	@Override
	public String toString() {
		return "{EventsTextDataPacket " + sourceID + "," + data + "}";
	}
}
