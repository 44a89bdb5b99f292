/*
 * Asks the other end for one library's font restriction list. The message is type byte 17 followed
 * by the library name in UTF, and nothing else. runHandler hands the query to the handler's query
 * callback.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Asks for the font restriction list of a library. */
public final class LibrarianLibraryFontRestrictionListQueryPacket extends LibrarianPacket {

	public static int PACKET_TYPE = 17;

	private final String libraryName;

	public LibrarianLibraryFontRestrictionListQueryPacket (DataInputStream in) throws IOException {
		// The body is only the library name, so the constructor reads exactly one UTF string.
		libraryName = in.readUTF();
	}

	public LibrarianLibraryFontRestrictionListQueryPacket (String libraryName) {
		this.libraryName = libraryName;
	}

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
				out.writeByte(PACKET_TYPE);
				// Example: the library name "Lib" goes out as 17, 0, 3, 'L', 'i', 'b', which is 6
				// bytes.
				out.writeUTF(libraryName);
		}
	}

	@Override
	public void runHandler(LibrarianPacketHandler packetHandler) {
		packetHandler.libraryFontRestrictionListQueryPacket(this);
	}

	@Override
	public String toString() {
		return "{LibrarianLibraryFontRestrictionListQueryPacket " + libraryName + "}";
	}

	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof LibrarianLibraryFontRestrictionListQueryPacket))
			return false;
		LibrarianLibraryFontRestrictionListQueryPacket o = (LibrarianLibraryFontRestrictionListQueryPacket)o1;
		// The library name is the only field, so it alone decides equality.
		return libraryName.equals(o.libraryName);
	}
}
