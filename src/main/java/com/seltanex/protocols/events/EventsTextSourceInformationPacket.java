/*
 * Adds one unsigned 16-bit maximum text length to the source-id packet: the stream constructor
 * reads the id in the superclass before the length, matching the order in write, and
 * textSourceInformationPacket receives the packet.
 */
package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Describes a text data source: the longest text it gives. */
public final class EventsTextSourceInformationPacket extends EventsSourcePacket {

	public static final int PACKET_TYPE = 3;

	private final int maxTextLength;

	public EventsTextSourceInformationPacket(DataInput in) throws IOException {
		super(in);
		// The range is 0 to 65535, and write keeps only the low 16 bits, so a length of 70000
		// would be sent as 4464 and decoded as 4464.
		maxTextLength = in.readUnsignedShort();
	}

	public EventsTextSourceInformationPacket(String sourceID, int maxTextLength) {
		super(sourceID);
		this.maxTextLength = maxTextLength;
	}

	public int getMaxTextLength() {
		return maxTextLength;
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeUTF(sourceID);
		out.writeShort(maxTextLength);
	}

	@Override
	public void runHandler(EventsPacketHandler packetHandler) {
		packetHandler.textSourceInformationPacket(this);
	}
}
