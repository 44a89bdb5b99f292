/*
 * Names one item to delete as a single modified UTF-8 string after the type byte; the stream
 * constructor reads it, and runHandler passes the packet to itemDeletionPacket.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Deletes an item of the active library. */
public final class LibrarianItemDeletionPacket extends LibrarianPacket {

	public static int PACKET_TYPE = 8;

	private final String itemName;

	public LibrarianItemDeletionPacket (DataInputStream in) throws IOException {
		itemName = in.readUTF();
	}

	public LibrarianItemDeletionPacket (String itemName) {
		this.itemName = itemName;
	}

	public String getItemName() {
		return itemName;
	}

	@Override
	public void write(DataOutputStream out, int version) throws IOException {
		writePacket(out, version, itemName);
	}

	/**
	 * Static writer used by write, so a sender can emit the packet from a name alone; every
	 * version takes the default branch.
	 */
	public static void writePacket(DataOutputStream out, int version, String itemName) throws IOException {
		switch(version) {
			default:
				out.writeByte(PACKET_TYPE);
				out.writeUTF(itemName);
		}
	}

	@Override
	public void runHandler(LibrarianPacketHandler packetHandler) {
		packetHandler.itemDeletionPacket(this);
	}

	@Override
	public String toString() {
		return "{LibrarianItemDeletionPacket " + itemName + "}";
	}

	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof LibrarianItemDeletionPacket))
			return false;
		LibrarianItemDeletionPacket o = (LibrarianItemDeletionPacket)o1;
		// Equality is by item name; a null name on this side throws NullPointerException.
		return itemName.equals(o.itemName);
	}
}
