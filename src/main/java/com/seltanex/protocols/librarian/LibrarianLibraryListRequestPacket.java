/*
 * Packet with no payload that asks for the list of libraries. It is encoded as the single type
 * byte in every version, so the stream constructor reads nothing.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Request a list of libraries. */
public final class LibrarianLibraryListRequestPacket extends LibrarianPacket {

	public static int PACKET_TYPE = 30;
	
	public LibrarianLibraryListRequestPacket (DataInputStream in) throws IOException {
	}

	public LibrarianLibraryListRequestPacket () {
	}

	@Override
	public void write(DataOutputStream out, int version) throws IOException {
		switch(version) {
			default:
				out.writeByte(PACKET_TYPE);
		}
	}

	public static void writePacket(DataOutputStream out, int version) throws IOException {
		switch(version) {
			default:
				out.writeByte(PACKET_TYPE);
		}
	}

	@Override
	public void runHandler(LibrarianPacketHandler packetHandler) {
		packetHandler.libraryListRequestPacket(this);
	}

	
	@Override
	public String toString() {
		return "{LibrarianLibraryListRequestPacket}";
	}

	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof LibrarianLibraryListRequestPacket))
			return false;
		
		// With no fields to compare, any two instances of this class are equal.
		return true;
	}

}
