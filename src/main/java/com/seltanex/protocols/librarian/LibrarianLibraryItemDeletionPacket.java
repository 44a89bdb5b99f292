package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A packet to delete a sequence from a library. */
public final class LibrarianLibraryItemDeletionPacket extends LibrarianPacket {

	public static int PACKET_TYPE = 9;
	
	private final String itemName;
	private final String libraryName;

	/**
	 * Wire order is library name first, then item name, matching writePacket; the constructor's
	 * argument order is the reverse.
	 */
	public LibrarianLibraryItemDeletionPacket (DataInputStream in) throws IOException {
		libraryName = in.readUTF();
		itemName = in.readUTF();
	}
	
	/** Create a deletion packet with the given item and library name.
	 */
	public LibrarianLibraryItemDeletionPacket (String name, String libraryName) {
		this.libraryName = libraryName;
		this.itemName = name;
	}
	
	/**
	 * The name of the item to delete.
	 */
	public String getItemName() {
		return itemName;
	}

	/** The name of the library containing this item. */
	public String getLibraryName() {
		return libraryName;
	}

	@Override
	public void write(DataOutputStream out, int version) throws IOException {
		writePacket(out, version, itemName, libraryName);
	}

	/**
	 * Writes the type byte, then library and item names via writeUTF, so each name must encode to
	 * at most 65535 bytes or writeUTF throws UTFDataFormatException.
	 */
	public static void writePacket(DataOutputStream out, int version, String itemName, String libraryName) throws IOException {
		switch(version) {
			default:
				out.writeByte(PACKET_TYPE);
				out.writeUTF(libraryName);
				out.writeUTF(itemName);
		}
	}

	@Override
	public void runHandler(LibrarianPacketHandler packetHandler) {
		packetHandler.libraryItemDeletionPacket(this);
	}

	@Override
	public String toString() {
		return "Library Item Deletion Packet for "+libraryName+":"+itemName;
	}

	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof LibrarianLibraryItemDeletionPacket))
			return false;
		
		LibrarianLibraryItemDeletionPacket o = (LibrarianLibraryItemDeletionPacket)o1;
		
		// Throws NullPointerException if this packet was built with a null name; the other
		// packet's names may be null.
		return itemName.equals(o.itemName) && libraryName.equals(o.libraryName);
	}

}
