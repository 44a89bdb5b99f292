package com.seltanex.protocols.librarian;

import com.seltanex.formats.Message;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Inserts an item into the active library, or carries a requested item back to the client. */
public final class LibrarianItemInsertionPacket extends LibrarianPacket {

	public static int PACKET_TYPE = 0;

	private final Sequence item;

	/**
	 * Reads the one-byte item kind (0 = Message, 1 = NestedSequence) that Sequence.write puts
	 * first, then the item.
	 */
	public LibrarianItemInsertionPacket (DataInputStream in) throws IOException {
		int type = in.readUnsignedByte();
		switch (type)
		{
			case 0:
				item = new Message(in);
				break;
			case 1:
				item = new NestedSequence(in);
				break;
			// With any other kind the item's length is unknown, so reading cannot go on and stops
			// with an IOException.
			default:
				throw new IOException("Unsupported data type (type " + type + ")");
		}
	}

	public LibrarianItemInsertionPacket (Sequence item) {
		this.item = item;
	}

	public Sequence getItem() {
		return item;
	}

	@Override
	public void write(DataOutputStream out, int version) throws IOException {
		writePacket(out, version, item);
	}

	/**
	 * Version 0 writes the item in its version 0 form, every other version in version 1.
	 */
	public static void writePacket(DataOutputStream out, int version, Sequence item) throws IOException {
		// Unlike the other librarian packets there is no version switch here; the type byte comes
		// first, and item.write then puts the kind byte that the reading constructor expects.
		out.writeByte(PACKET_TYPE);
		item.write(out, version == 0 ? 0 : 1);
	}

	@Override
	public void runHandler(LibrarianPacketHandler packetHandler) {
		packetHandler.itemInsertionPacket(this);
	}

	@Override
	public String toString() {
		return "{LibrarianItemInsertionPacket " + item + "}";
	}

	@Override
	public boolean equals(Object o1) {
		// A null argument fails instanceof, so the result is false.
		if (!(o1 instanceof LibrarianItemInsertionPacket))
			return false;
		// Two packets are equal exactly when their items are equal under the item's own equals.
		return item.equals(((LibrarianItemInsertionPacket)o1).item);
	}
}
