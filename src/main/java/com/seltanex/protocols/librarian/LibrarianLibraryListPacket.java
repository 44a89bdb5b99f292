/*
 * Packet carrying a list of library names, with no library name of its own. It is read as a 4-byte
 * count followed by that many UTF strings, and written the same way after the type byte, using one
 * layout for every version. runHandler passes it to libraryListPacket.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public final class LibrarianLibraryListPacket extends LibrarianPacket {

	public static int PACKET_TYPE = 31;

	private final String[] libraries;

	public LibrarianLibraryListPacket (DataInputStream in) throws IOException {
		int count = in.readInt();
		// A negative count raises an IOException; a count of zero produces an empty array rather
		// than null.
		if (count < 0)
			throw new IOException("Invalid library count (" + count + ")");
		ArrayList<String> list = new ArrayList<String>();
		for (int i=0; i < count; i++) {
			list.add(in.readUTF());
		}
		libraries = list.toArray(new String[list.size()]);
	}
	
	public LibrarianLibraryListPacket (String[] libraries) {
		this.libraries = libraries;
	}
	
	public String[] getLibraries() {
		return libraries;
	}

	@Override
	public void write(DataOutputStream out, int version) throws IOException {
		writePacket(out, version, libraries);
	}

	public static void writePacket(DataOutputStream out, int version, String[] libraries) throws IOException {
		switch(version) {
			default:
				out.writeByte(PACKET_TYPE);
				
				out.writeInt(libraries.length);
				for (int i=0; i < libraries.length; i++) {
					out.writeUTF(libraries[i]);
				}
		}
	}

	@Override
	public void runHandler(LibrarianPacketHandler packetHandler) {
		packetHandler.libraryListPacket(this);
	}

	
	@Override
	public String toString() {
		return "LibrarianLibraryListPacket for \""+Arrays.toString(libraries)+"\"";
	}

	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof LibrarianLibraryListPacket))
			return false;
		
		LibrarianLibraryListPacket o = (LibrarianLibraryListPacket)o1;
		
		// Order matters here: {"A","B"} and {"B","A"} are not equal.
		return Arrays.equals(libraries, o.libraries);
	}

}
