/*
 * Packet carrying one sequence item and the name of the library it should be added to. The stream
 * constructor rebuilds the item by reading a one-byte kind tag and handing the stream to Message
 * or NestedSequence. write and writePacket emit the type byte and the library name, then let the
 * item serialize itself, passing item format 0 for protocol version 0 and 1 for every other
 * version. runHandler routes the packet to the handler's libraryItemInsertionPacket callback.
 */
package com.seltanex.protocols.librarian;

import com.seltanex.formats.Message;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Inserts an item into a library.
 */
public final class LibrarianLibraryItemInsertionPacket extends LibrarianPacket {

	public static int PACKET_TYPE = 1;
	
	private final Sequence item;
	private final String libraryName;

	/**
	 * Expects the stream just past the type byte, since reading starts at the library name. An
	 * unknown kind tag, for example 2, ends in an IOException that names the tag.
	 */
	public LibrarianLibraryItemInsertionPacket (DataInputStream in) throws IOException {
		libraryName = in.readUTF();
		
		// 0 = Message, 1 = NestedSequence
		int type = in.readUnsignedByte();
		switch (type)
		{
			case 0:
				item = new Message(in);
				break;
			case 1:
				item = new NestedSequence(in);
				break;
			default:
				item = null;
				throw new IOException("Unsupported data type (type " + type + ")");
		}
	}
	
	/** Create an insert packet with the given item and library name.
	 */
	public LibrarianLibraryItemInsertionPacket (Sequence item, String libraryName) {
		this.libraryName = libraryName;
		this.item = item;
	}
	
	/**
	 * The item to insert.
	 */
	public Sequence getItem() {
		return item;
	}

	/** The name of the library to contain this item. */
	public String getLibraryName() {
		return libraryName;
	}

	@Override
	public void write(DataOutputStream out, int version) throws IOException {
		// Only the item format differs between the branches: version 0 writes format 0, while
		// version 3 falls to default and writes format 1.
		switch(version) {
		case 0: {
		        out.writeByte(PACKET_TYPE);
	                out.writeUTF(libraryName);
	                item.write(out, 0);
		        break;
			 }
		default: {
                        out.writeByte(PACKET_TYPE);
                        out.writeUTF(libraryName);
                        item.write(out, 1);
                        break;
		         }
		}
	}

	public static void writePacket(DataOutputStream out, int version, Sequence item, String libraryName) throws IOException {
		switch(version) {
			case 0:
				out.writeByte(PACKET_TYPE);
				out.writeUTF(libraryName);
				item.write(out, 0);
				break;
			default:
				out.writeByte(PACKET_TYPE);
				out.writeUTF(libraryName);
				item.write(out, 1);
				break;
		}
	}

	@Override
	public void runHandler(LibrarianPacketHandler packetHandler) {
		packetHandler.libraryItemInsertionPacket(this);
	}

	@Override
	public String toString() {
		return item.toString()+","+libraryName;
	}

	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof LibrarianLibraryItemInsertionPacket))
			return false;
		LibrarianLibraryItemInsertionPacket o = (LibrarianLibraryItemInsertionPacket)o1;
		return o.libraryName.equals(libraryName) && o.item.equals(item);
	}

}
