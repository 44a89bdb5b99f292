/*
 * Packet listing the item names held in one named library. It is read as the library name, a
 * 4-byte count and that many UTF strings, and written in the same order after the type byte. Every
 * protocol version uses this single layout. Equality compares the library name and the item names
 * in order.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public final class LibrarianLibraryItemListPacket extends LibrarianPacket {

	public static int PACKET_TYPE = 7;

	private final String[] items;
	private final String libraryName;

	public LibrarianLibraryItemListPacket (DataInputStream in) throws IOException {
		libraryName = in.readUTF();
		// A negative count is rejected before any names are read; a count of zero yields an empty
		// array.
		int count = in.readInt();
		if (count < 0)
			throw new IOException("Invalid item count (" + count + ")");
		ArrayList<String> list = new ArrayList<String>();
		for (int i=0; i < count; i++) {
			list.add(in.readUTF());
		}
		items = list.toArray(new String[list.size()]);
	}
	
	public LibrarianLibraryItemListPacket (String[] items, String libraryName) {
		this.libraryName = libraryName;
		this.items = items;
	}
	
	public String[] getItems() {
		return items;
	}

	/** The name of the library containing these items. */
	public String getLibraryName() {
		return libraryName;
	}

	@Override
	public void write(DataOutputStream out, int version) throws IOException {
		switch(version) {
			default:
				out.writeByte(PACKET_TYPE);
				out.writeUTF(libraryName);
				// For items {"a","b"} in library "L" this writes 1 + 3 + 4 + 3 + 3 = 14 bytes,
				// since each UTF string takes a 2-byte length plus its encoded bytes.
				out.writeInt(items.length);
				for (int i=0; i < items.length; i++) {
					out.writeUTF(items[i]);
				}
		}
	}

	public static void writePacket(DataOutputStream out, int version, String[] items, String libraryName) throws IOException {
		switch(version) {
			default:
				out.writeByte(PACKET_TYPE);
				out.writeUTF(libraryName);
				out.writeInt(items.length);
				for (int i=0; i < items.length; i++) {
					out.writeUTF(items[i]);
				}
		}
	}

	@Override
	public void runHandler(LibrarianPacketHandler packetHandler) {
		packetHandler.libraryItemListPacket(this);
	}

	@Override
	public String toString() {
		return "{"+Arrays.toString(items)+","+libraryName+"}";
	}

	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof LibrarianLibraryItemListPacket))
			return false;
		
		LibrarianLibraryItemListPacket o = (LibrarianLibraryItemListPacket)o1;
		
		return libraryName.equals(o.libraryName) && Arrays.equals(items, o.items);
	}
}
