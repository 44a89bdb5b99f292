/*
 * Names a library to create as one modified UTF-8 string after the type byte; the stream
 * constructor reads it back, and runHandler passes the packet to libraryCreationPacket.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Creates an empty library. */
public final class LibrarianLibraryCreationPacket extends LibrarianPacket {

	public static int PACKET_TYPE = 10;

	private final String libraryName;

	public LibrarianLibraryCreationPacket (DataInputStream in) throws IOException {
		libraryName = in.readUTF();
	}

	public LibrarianLibraryCreationPacket (String libraryName) {
		this.libraryName = libraryName;
	}

	public String getLibraryName() {
		return libraryName;
	}

	@Override
	public void write(DataOutputStream out, int version) throws IOException {
		writePacket(out, version, libraryName);
	}

	/**
	 * Static writer used by write, so a sender can emit the packet from the name alone; only the
	 * default branch exists, so every version gets the same layout.
	 */
	public static void writePacket(DataOutputStream out, int version, String libraryName) throws IOException {
		switch(version) {
			default:
				out.writeByte(PACKET_TYPE);
				out.writeUTF(libraryName);
		}
	}

	@Override
	public void runHandler(LibrarianPacketHandler packetHandler) {
		packetHandler.libraryCreationPacket(this);
	}

	@Override
	public String toString() {
		return "{LibrarianLibraryCreationPacket " + libraryName + "}";
	}

	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof LibrarianLibraryCreationPacket))
			return false;
		LibrarianLibraryCreationPacket o = (LibrarianLibraryCreationPacket)o1;
		// Equality is by library name; a null name on this side throws NullPointerException.
		return libraryName.equals(o.libraryName);
	}
}
