package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Subscribes to the data of sources, each with an argument, for a board of the given size and
 * depth; the subscription ids asked for may be 0, for the daemon to choose. The daemon answers
 * each with a success (or an invalid argument) packet, then sends the data whenever it changes.
 * replyTo is the handler that a daemon in the same program answers; it is not sent.
 */
public final class EventsDataSourceSubscriptionPacket extends EventsPacket {

	public static final int PACKET_TYPE = 9;

	private final int displayDriver, width, height, bitsPerPixel, bitsPerColour;
	private final String[] sourceIDs;
	private final String[] arguments;
	private final int[] subscriptionIDs;
	private final EventsPacketHandler replyTo;

	public EventsDataSourceSubscriptionPacket(DataInput in) throws IOException {
		// The order and widths must match write: the driver and both depths are one unsigned byte
		// each, and width and height are unsigned shorts (0..65535).
		displayDriver = in.readUnsignedByte();
		width = in.readUnsignedShort();
		height = in.readUnsignedShort();
		bitsPerPixel = in.readUnsignedByte();
		bitsPerColour = in.readUnsignedByte();
		// The count is an unsigned short, so a packet holds at most 65535 entries. A count of zero
		// gives empty arrays.
		int count = in.readUnsignedShort();
		sourceIDs = new String[count];
		arguments = new String[count];
		subscriptionIDs = new int[count];
		for (int i = 0; i < count; i++) {
			sourceIDs[i] = in.readUTF();
			arguments[i] = in.readUTF();
			subscriptionIDs[i] = in.readInt();
		}
		// A packet read from the stream has no local handler to answer.
		replyTo = null;
	}

	public EventsDataSourceSubscriptionPacket(int displayDriver, int width, int height, int bitsPerPixel, int bitsPerColour,
			String[] sourceIDs, String[] arguments, int[] subscriptionIDs, EventsPacketHandler replyTo) {
		this.displayDriver = displayDriver;
		this.width = width;
		this.height = height;
		this.bitsPerPixel = bitsPerPixel;
		this.bitsPerColour = bitsPerColour;
		// The arrays are stored as given, and the getters return these same arrays.
		this.sourceIDs = sourceIDs;
		this.arguments = arguments;
		this.subscriptionIDs = subscriptionIDs;
		this.replyTo = replyTo;
	}

	public String[] getSourceIDs() {
		return sourceIDs;
	}

	public String[] getArguments() {
		return arguments;
	}

	public EventsPacketHandler getReplyTo() {
		return replyTo;
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeByte(displayDriver);
		out.writeShort(width);
		out.writeShort(height);
		out.writeByte(bitsPerPixel);
		out.writeByte(bitsPerColour);
		// The length of sourceIDs sets the count. arguments and subscriptionIDs must be at least
		// as long, or the loop throws ArrayIndexOutOfBoundsException. writeShort keeps only the
		// low 16 bits.
		out.writeShort(sourceIDs.length);
		for (int i = 0; i < sourceIDs.length; i++) {
			out.writeUTF(sourceIDs[i]);
			out.writeUTF(arguments[i]);
			out.writeInt(subscriptionIDs[i]);
		}
	}

	@Override
	public void runHandler(EventsPacketHandler packetHandler) {
		packetHandler.subscriptionPacket(this);
	}

	@Override
	public String toString() {
		return "{EventsDataSourceSubscriptionPacket " + width + "x" + height + "," + Arrays.toString(sourceIDs) + "," + Arrays.toString(arguments) + "}";
	}
}
