/*
 * Wraps one Sequence, either a plain Message or a NestedSequence. Reading picks the concrete class
 * from a leading selector byte. Writing emits the packet type and leaves the body to the Sequence
 * itself, passing it a format number derived from the protocol version.
 */
package com.seltanex.protocols.displaydriver;

import com.seltanex.formats.Message;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SequencePacket extends DisplayDriverPacket
{

	public static final int PACKET_TYPE = 0;

	private final Sequence sequence;
	
	public SequencePacket(DataInputStream in) throws IOException {
		// This selector byte follows the packet type. A value of 0 builds a Message and 1 builds a
		// NestedSequence; any other value fails with IOException, so no packet is created.
		int type = in.readUnsignedByte();
		switch (type) {
		case 0: // Normal Message
			sequence = new Message(in);
			break;
		case 1: // Nested sequence
			sequence = new NestedSequence(in);
			break;
		default:
			sequence = null;
			throw new IOException("Unsupported embedded date type ("+type+")");
		}
	}

	public SequencePacket(Sequence sequence)
	{
		this.sequence = sequence;
	}

	public String getSequenceName()
	{
		return sequence.getTitle();
	}
	
	public Sequence getSequence() {
		return sequence;
	}

	@Override
	public void write(DataOutputStream out, int version) throws IOException {
		SequencePacket.writePacket(out, version, sequence);
	}

	/**
	 * Protocol versions below 3 pass format 0 to Sequence.write, and version 3 and above pass 1.
	 * For example, version 2 gives 0 and version 5 gives 1.
	 */
	public static void writePacket(DataOutputStream out, int version, Sequence sequence) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		sequence.write(out, version<3?0:1);
	}

	@Override
	public int packetType() {
		return PACKET_TYPE;
	}

	@Override
	public void runHandler(PacketHandler packetHandler) {
		packetHandler.sequencePacket(this);
	}
	
	/**
	 * Returns the sequence's message text rather than a packet label, unlike the other packets.
	 */
	@Override
	public String toString() {
		return sequence.getMessageText();
	}
	
	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof SequencePacket))
			return false;
		SequencePacket o = (SequencePacket) o1;
		// Equality is delegated entirely to the wrapped Sequence.
		return o.sequence.equals(sequence);
	}

	
}
