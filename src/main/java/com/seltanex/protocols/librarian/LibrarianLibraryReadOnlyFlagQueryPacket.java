/*
 * Packet asking about the read-only flag of one named library, carrying just that name. The stream
 * constructor reads the name, write and writePacket emit the type byte and then the name in every
 * version, and runHandler passes the packet to libraryReadOnlyFlagQueryPacket. Two queries are
 * equal when their library names are equal.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianLibraryReadOnlyFlagQueryPacket extends LibrarianPacket {

	public static int PACKET_TYPE = 23;
	
	private final String libraryName;
	
	public LibrarianLibraryReadOnlyFlagQueryPacket (DataInputStream in) throws IOException {
		// Reading starts at the name, so the caller must already have consumed the type byte.
		libraryName = in.readUTF();
	}
	
	public LibrarianLibraryReadOnlyFlagQueryPacket (String libraryName) {
		this.libraryName = libraryName;
	}
	
	public String getLibraryName() {
		return libraryName;
	}

	@Override
	public void write(DataOutputStream out, int version) throws IOException {
		switch (version) {
			default:
				out.writeByte(PACKET_TYPE);
				out.writeUTF(libraryName);
		}
	}

	public static void writePacket(DataOutputStream out, int version, String libraryName) throws IOException {
		switch (version) {
			default:
				out.writeByte(PACKET_TYPE);
				out.writeUTF(libraryName);
		}
	}
	
	@Override
	public void runHandler(LibrarianPacketHandler packetHandler) {
		packetHandler.libraryReadOnlyFlagQueryPacket(this);
	}

	@Override
	public String toString() {
		return "LibrarianLibraryReadOnlyFlagQueryPacket for \""+libraryName+"\"";
	}

	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof LibrarianLibraryReadOnlyFlagQueryPacket))
			return false;
		
		LibrarianLibraryReadOnlyFlagQueryPacket o = (LibrarianLibraryReadOnlyFlagQueryPacket)o1;
		
		return libraryName.equals(o.libraryName);
	}
}
