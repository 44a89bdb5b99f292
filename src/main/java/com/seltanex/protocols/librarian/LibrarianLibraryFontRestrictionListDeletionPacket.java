/*
 * Removes one font from a library's font restriction list. On the wire the message is type byte
 * 16, then the library name, then the font name, each as modified UTF-8 with a two-byte length
 * prefix. The stream constructor starts just after the type byte and never reads it. runHandler
 * passes the decoded packet to the handler's deletion callback.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Removes a font from the fonts that the items of a library may use. */
public final class LibrarianLibraryFontRestrictionListDeletionPacket extends LibrarianPacket {

	public static int PACKET_TYPE = 16;

	private final String fontName;
	private final String libraryName;

	public LibrarianLibraryFontRestrictionListDeletionPacket (DataInputStream in) throws IOException {
		// The library name is read first, to match writePacket. The second constructor takes the
		// font first, so its argument order differs from the wire order.
		libraryName = in.readUTF();
		fontName = in.readUTF();
	}

	public LibrarianLibraryFontRestrictionListDeletionPacket (String fontName, String libraryName) {
		this.fontName = fontName;
		this.libraryName = libraryName;
	}

	public String getFontName() {
		return fontName;
	}

	public String getLibraryName() {
		return libraryName;
	}

	@Override
	public void write(DataOutputStream out, int version) throws IOException {
		writePacket(out, version, fontName, libraryName);
	}

	public static void writePacket(DataOutputStream out, int version, String fontName, String libraryName) throws IOException {
		// Every version, known or unknown, falls into the default branch, so all versions write
		// this one layout.
		switch(version) {
			default:
				out.writeByte(PACKET_TYPE);
				out.writeUTF(libraryName);
				// writeUTF throws UTFDataFormatException if a name encodes to more than 65535
				// bytes, and NullPointerException if a name is null.
				out.writeUTF(fontName);
		}
	}

	@Override
	public void runHandler(LibrarianPacketHandler packetHandler) {
		packetHandler.libraryFontRestrictionListDeletionPacket(this);
	}

	@Override
	public String toString() {
		return "{LibrarianLibraryFontRestrictionListDeletionPacket " + fontName + "," + libraryName + "}";
	}

	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof LibrarianLibraryFontRestrictionListDeletionPacket))
			return false;
		LibrarianLibraryFontRestrictionListDeletionPacket o = (LibrarianLibraryFontRestrictionListDeletionPacket)o1;
		// Both names of this packet must be non-null for this comparison to return a result.
		return fontName.equals(o.fontName) && libraryName.equals(o.libraryName);
	}
}
