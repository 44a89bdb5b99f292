package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Requests an item of a library from the server.
 */
public final class LibrarianLibraryItemRequestPacket extends LibrarianPacket {

	public static int PACKET_TYPE = 3;
	
	private final String itemName;
	private final String libraryName;

	/**
	 * Library name is read before item name, mirroring write; the constructor takes them in the
	 * other order.
	 */
	public LibrarianLibraryItemRequestPacket (DataInputStream in) throws IOException {
		libraryName = in.readUTF();
		itemName = in.readUTF();
	}
	
	/** Create a request packet with the given item and library name.
	 */
	public LibrarianLibraryItemRequestPacket (String name, String libraryName) {
		this.libraryName = libraryName;
		this.itemName = name;
	}
	
	/**
	 * The name of the item to request.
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
		switch(version) {
			default:
				out.writeByte(PACKET_TYPE);
				out.writeUTF(libraryName);
				out.writeUTF(itemName);
		}
	}

	/**
	 * Static form of write with the same byte layout.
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
		packetHandler.libraryItemRequestPacket(this);
	}

	@Override
	public String toString() {
		return "{"+itemName+","+libraryName+"}";
	}

	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof LibrarianLibraryItemRequestPacket))
			return false;
		
		LibrarianLibraryItemRequestPacket o = (LibrarianLibraryItemRequestPacket)o1;
		
		// A null itemName or libraryName in this packet throws NullPointerException.
		return itemName.equals(o.itemName) && libraryName.equals(o.libraryName);
	}

}
