package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** The current picture of a graphics data source, in the layout of the board it was asked for. */
public final class EventsGraphicsDataPacket extends EventsPacket {

	public static final int PACKET_TYPE = 15;

	private final String sourceID;
	private final byte[] data;

	public EventsGraphicsDataPacket(DataInput in) throws IOException {
		sourceID = in.readUTF();
		// The length is a signed int. A negative one makes the array allocation throw
		// NegativeArraySizeException; 0 gives an empty picture.
		data = new byte[in.readInt()];
		// readFully blocks until all bytes arrive, or throws EOFException if the stream ends
		// first.
		in.readFully(data);
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeUTF(sourceID);
		out.writeInt(data.length);
		out.write(data);
	}

	@Override
	public void runHandler(EventsPacketHandler packetHandler) {
		packetHandler.graphicsDataPacket(this);
	}

	@Override
	public String toString() {
		return "{EventsGraphicsDataPacket " + sourceID + "," + data.length + " bytes}";
	}
}
