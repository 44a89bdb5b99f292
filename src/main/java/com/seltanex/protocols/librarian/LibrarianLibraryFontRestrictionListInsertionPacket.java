/*
 * Adds one font to a library's font restriction list. The layout is type byte 15, then the library
 * name, then the font name, both as length-prefixed modified UTF-8. The constructor that takes a
 * stream reads only the two names, because the type byte has already been taken off the stream.
 * runHandler routes the packet to the handler's insertion callback.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Adds a font to the fonts that the items of a library may use. */
public final class LibrarianLibraryFontRestrictionListInsertionPacket extends LibrarianPacket {

	public static int PACKET_TYPE = 15;

	private final String fontName;
	private final String libraryName;

	public LibrarianLibraryFontRestrictionListInsertionPacket (DataInputStream in) throws IOException {
		// The wire order is library first and then font. The two-string constructor takes these in
		// the opposite order.
		libraryName = in.readUTF();
		fontName = in.readUTF();
	}

	public LibrarianLibraryFontRestrictionListInsertionPacket (String fontName, String libraryName) {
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
		// Only the default branch exists, so the version argument does not change the bytes
		// written.
		switch(version) {
			default:
				out.writeByte(PACKET_TYPE);
				out.writeUTF(libraryName);
				// A font name longer than 65535 encoded bytes makes writeUTF throw
				// UTFDataFormatException.
				out.writeUTF(fontName);
		}
	}

	@Override
	public void runHandler(LibrarianPacketHandler packetHandler) {
		packetHandler.libraryFontRestrictionListInsertionPacket(this);
	}

	@Override
	public String toString() {
		return "{LibrarianLibraryFontRestrictionListInsertionPacket " + fontName + "," + libraryName + "}";
	}

	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof LibrarianLibraryFontRestrictionListInsertionPacket))
			return false;
		LibrarianLibraryFontRestrictionListInsertionPacket o = (LibrarianLibraryFontRestrictionListInsertionPacket)o1;
		// Two packets are equal when both names match, compared case-sensitively.
		return fontName.equals(o.fontName) && libraryName.equals(o.libraryName);
	}
}
