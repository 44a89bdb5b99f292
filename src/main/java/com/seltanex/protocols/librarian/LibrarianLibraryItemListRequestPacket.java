/*
 * Packet asking for the item list of one named library, carrying only that name. The stream
 * constructor reads the name, writePacket emits the type byte and then the name for every version,
 * and runHandler hands the packet to libraryItemListRequestPacket.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Request a list of all the items in the given library. */
public final class LibrarianLibraryItemListRequestPacket extends LibrarianPacket {

	public static int PACKET_TYPE = 5;
	
	private final String libraryName;

	public LibrarianLibraryItemListRequestPacket (DataInputStream in) throws IOException {
		libraryName = in.readUTF();
	}

	public LibrarianLibraryItemListRequestPacket (String libraryName) {
		this.libraryName = libraryName;
	}

	/** The name of the library to request the list for. */
	public String getLibraryName() {
		return libraryName;
	}
	
	@Override
	public void write(DataOutputStream out, int version) throws IOException {
		writePacket(out, version, libraryName);
	}

	public static void writePacket(DataOutputStream out, int version, String libraryName) throws IOException {
		switch(version) {
			default:
				// Holding the stream's monitor keeps the type byte and the name together relative
				// to other writers that also lock this same stream. Writers that do not lock it
				// are not excluded.
				synchronized(out) {
					out.writeByte(PACKET_TYPE);
					out.writeUTF(libraryName);
				}
		}
	}


	@Override
	public void runHandler(LibrarianPacketHandler packetHandler) {
		packetHandler.libraryItemListRequestPacket(this);
	}


	@Override
	public String toString() {
		return "LibrarianLibraryItemListRequestPacket for \""+libraryName+"\"";
	}

	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof LibrarianLibraryItemListRequestPacket))
			return false;
		
		LibrarianLibraryItemListRequestPacket o = (LibrarianLibraryItemListRequestPacket)o1;
		
		return libraryName.equals(o.libraryName);
	}
}
