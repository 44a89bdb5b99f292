/*
 * Acknowledges that an item was stored, giving the library name and the item title as two modified
 * UTF-8 strings after the type byte. The stream constructor reads them back in the same order, and
 * runHandler passes the packet to insertionAcknowledgementPacket.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Tells the client that an item was stored in a library. */
public final class LibrarianInsertionAcknowledgementPacket extends LibrarianPacket {

	public static int PACKET_TYPE = 18;

	private final String libraryName;
	private final String title;

	public LibrarianInsertionAcknowledgementPacket (DataInputStream in) throws IOException {
		libraryName = in.readUTF();
		title = in.readUTF();
	}

	public LibrarianInsertionAcknowledgementPacket (String libraryName, String title) {
		this.libraryName = libraryName;
		this.title = title;
	}

	public String getLibraryName() {
		return libraryName;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public void write(DataOutputStream out, int version) throws IOException {
		writePacket(out, version, libraryName, title);
	}

	/**
	 * Static, so a sender can write the packet from the two values without building an object;
	 * write delegates here.
	 */
	public static void writePacket(DataOutputStream out, int version, String libraryName, String title) throws IOException {
		// Only the default branch exists, so every version gets the same layout.
		switch(version) {
			default:
				out.writeByte(PACKET_TYPE);
				out.writeUTF(libraryName);
				out.writeUTF(title);
		}
	}

	@Override
	public void runHandler(LibrarianPacketHandler packetHandler) {
		packetHandler.insertionAcknowledgementPacket(this);
	}

	@Override
	public String toString() {
		return "{LibrarianInsertionAcknowledgementPacket " + libraryName + "," + title + "}";
	}

	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof LibrarianInsertionAcknowledgementPacket))
			return false;
		LibrarianInsertionAcknowledgementPacket o = (LibrarianInsertionAcknowledgementPacket)o1;
		// Both fields are compared; if this packet's name or title is null, this line throws
		// NullPointerException.
		return libraryName.equals(o.libraryName) && title.equals(o.title);
	}
}
