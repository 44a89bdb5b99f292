/*
 * Carries item names as an s32 count followed by that many modified UTF-8 strings. Write and the
 * stream constructor use the same order, and the names keep their order.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** Carries the names of the items in the active library. */
public final class LibrarianItemListPacket extends LibrarianPacket {

	public static int PACKET_TYPE = 6;

	private final String[] items;

	public LibrarianItemListPacket (DataInputStream in) throws IOException {
		int count = in.readInt();
		// A negative count is rejected with an IOException rather than letting new String[count]
		// throw NegativeArraySizeException.
		if (count < 0)
			throw new IOException("Invalid count (" + count + ")");
		items = new String[count];
		for (int i=0; i < count; i++) {
			items[i] = in.readUTF();
		}
	}

	public LibrarianItemListPacket (String[] items) {
		// The array is stored as given, and getItems returns that same array.
		this.items = items;
	}

	public String[] getItems() {
		return items;
	}

	@Override
	public void write(DataOutputStream out, int version) throws IOException {
		writePacket(out, version, items);
	}

	public static void writePacket(DataOutputStream out, int version, String[] items) throws IOException {
		switch(version) {
			default:
				out.writeByte(PACKET_TYPE);
				out.writeInt(items.length);
				for (int i=0; i < items.length; i++) {
					out.writeUTF(items[i]);
				}
		}
	}

	@Override
	public void runHandler(LibrarianPacketHandler packetHandler) {
		packetHandler.itemListPacket(this);
	}

	@Override
	public String toString() {
		return "{LibrarianItemListPacket " + Arrays.toString(items) + "}";
	}

	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof LibrarianItemListPacket))
			return false;
		LibrarianItemListPacket o = (LibrarianItemListPacket)o1;
		// Arrays.equals compares element by element, so the same names in another order are
		// unequal.
		return Arrays.equals(items, o.items);
	}
}
