/*
 * Carries a display driver number and a board width and height as one packet: the stream
 * constructor reads only the body, since SourceProtocol.readPacket has already taken the type
 * byte, write puts type byte 18 before the same body, and runHandler passes the packet to
 * displayDriverDescriptionPacket.
 */
package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Tells a source program the size of a board that its graphics are drawn for. */
public final class EventsDisplayDriverDescriptionPacket extends EventsPacket {

	public static final int PACKET_TYPE = 18;

	private final int displayDriver;
	private final int width;
	private final int height;

	public EventsDisplayDriverDescriptionPacket(DataInput in) throws IOException {
		// The body is five bytes: one unsigned byte, then two unsigned 16-bit values, so the
		// fields decode as 0 to 255 and 0 to 65535; write keeps only the low 8 and 16 bits,
		// matching those ranges.
		displayDriver = in.readUnsignedByte();
		width = in.readUnsignedShort();
		height = in.readUnsignedShort();
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeByte(displayDriver);
		out.writeShort(width);
		out.writeShort(height);
	}

	@Override
	public void runHandler(EventsPacketHandler packetHandler) {
		packetHandler.displayDriverDescriptionPacket(this);
	}

	@Override
	public String toString() {
		return "{EventsDisplayDriverDescriptionPacket " + displayDriver + "," + width + "," + height + "}";
	}
}
