/*
 * Names one item to fetch as a single modified UTF-8 string after the type byte; runHandler passes
 * the packet to itemRequestPacket.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Requests an item of the active library. */
public final class LibrarianItemRequestPacket extends LibrarianPacket {

	public static int PACKET_TYPE = 2;

	private final String itemName;

	public LibrarianItemRequestPacket (DataInputStream in) throws IOException {
		itemName = in.readUTF();
	}

	public LibrarianItemRequestPacket (String itemName) {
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
		packetHandler.itemRequestPacket(this);
	}

	@Override
	public String toString() {
		return "{LibrarianItemRequestPacket " + itemName + "}";
	}

	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof LibrarianItemRequestPacket))
			return false;
		LibrarianItemRequestPacket o = (LibrarianItemRequestPacket)o1;
		// Equality is by item name; a null name on this side throws NullPointerException.
		return itemName.equals(o.itemName);
	}
}
