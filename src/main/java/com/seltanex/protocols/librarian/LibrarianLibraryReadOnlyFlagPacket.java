/*
 * Packet pairing a library name with a read-only flag. The flag travels as one byte after the
 * name, written as 1 for true and 0 for false, and every version uses the same layout. runHandler
 * passes the packet to libraryReadOnlyFlagPacket.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianLibraryReadOnlyFlagPacket extends LibrarianPacket {

	public static int PACKET_TYPE = 22;
	
	private final boolean readOnly;

	private final String libraryName;
	
	public LibrarianLibraryReadOnlyFlagPacket (DataInputStream in) throws IOException {
		libraryName = in.readUTF();
		// Only a byte of exactly 1 reads as true; 0, 2 or 255 all read as false. A packet written
		// by this class therefore keeps its flag through a round trip.
		readOnly = in.readUnsignedByte() == 1;
	}
	
	public LibrarianLibraryReadOnlyFlagPacket (String libraryName, boolean readOnly) {
		this.readOnly = readOnly;
		this.libraryName = libraryName;
	}
	
	public boolean readOnly() {
		return readOnly;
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
				out.writeByte(readOnly ? 1 : 0);
		}
	}

	public static void writePacket(DataOutputStream out, int version, String libraryName, boolean readOnly) throws IOException {
		switch (version) {
			default:
				out.writeByte(PACKET_TYPE);
				out.writeUTF(libraryName);
				out.writeByte(readOnly ? 1 : 0);
		}
	}
	
	@Override
	public void runHandler(LibrarianPacketHandler packetHandler) {
		packetHandler.libraryReadOnlyFlagPacket(this);
	}

	@Override
	public String toString() {
		return "LibrarianLibraryReadOnlyFlagPacket "+libraryName+","+readOnly;
	}

	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof LibrarianLibraryReadOnlyFlagPacket))
			return false;
		
		LibrarianLibraryReadOnlyFlagPacket o = (LibrarianLibraryReadOnlyFlagPacket)o1;
		
		return libraryName.equals(o.libraryName) && readOnly == o.readOnly;
	}
}
