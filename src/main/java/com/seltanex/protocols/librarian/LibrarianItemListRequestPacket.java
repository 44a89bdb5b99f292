/*
 * Asks for the item list with a packet that is only its type byte; the stream constructor reads
 * nothing, and runHandler passes the packet to itemListRequestPacket.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Requests the names of the items in the active library. */
public final class LibrarianItemListRequestPacket extends LibrarianPacket {

	public static int PACKET_TYPE = 4;

	public LibrarianItemListRequestPacket (DataInputStream in) throws IOException {
	}

	public LibrarianItemListRequestPacket () {
	}

	@Override
	public void write(DataOutputStream out, int version) throws IOException {
		writePacket(out, version);
	}

	public static void writePacket(DataOutputStream out, int version) throws IOException {
		switch(version) {
			default:
				out.writeByte(PACKET_TYPE);
		}
	}

	@Override
	public void runHandler(LibrarianPacketHandler packetHandler) {
		packetHandler.itemListRequestPacket(this);
	}

	@Override
	public String toString() {
		return "{LibrarianItemListRequestPacket}";
	}

	@Override
	public boolean equals(Object o1) {
		// With no fields, every instance equals every other; null is not an instance, so it gives
		// false.
		return o1 instanceof LibrarianItemListRequestPacket;
	}
}
