/*
 * Carries the full font restriction list of one library, in reply to a query packet. The layout is
 * type byte 14, the library name, a four-byte signed count, and then that many font names in UTF.
 * The stream constructor rebuilds the array in wire order. writePacket emits the array in its own
 * order, so a round trip keeps the order of the fonts.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** Carries the fonts that the items of a library may use. */
public final class LibrarianLibraryFontRestrictionListPacket extends LibrarianPacket {

	public static int PACKET_TYPE = 14;

	private final String[] fonts;
	private final String libraryName;

	public LibrarianLibraryFontRestrictionListPacket (DataInputStream in) throws IOException {
		libraryName = in.readUTF();
		// The count is a signed int. A negative value fails with an IOException before anything is
		// allocated. A count of zero gives an empty array and reads nothing more.
		int count = in.readInt();
		if (count < 0)
			throw new IOException("Invalid count (" + count + ")");
		fonts = new String[count];
		for (int i=0; i < count; i++) {
			fonts[i] = in.readUTF();
		}
	}

	public LibrarianLibraryFontRestrictionListPacket (String[] fonts, String libraryName) {
		// The array is stored as passed, and getFonts returns that same array, so later changes to
		// it by a caller show up in this packet.
		this.fonts = fonts;
		this.libraryName = libraryName;
	}

	public String[] getFonts() {
		return fonts;
	}

	public String getLibraryName() {
		return libraryName;
	}

	@Override
	public void write(DataOutputStream out, int version) throws IOException {
		writePacket(out, version, fonts, libraryName);
	}

	public static void writePacket(DataOutputStream out, int version, String[] fonts, String libraryName) throws IOException {
		switch(version) {
			default:
				out.writeByte(PACKET_TYPE);
				out.writeUTF(libraryName);
				// Example: the fonts {"A","B","C"} are written as the int 3 followed by three UTF
				// strings, each 3 bytes long.
				out.writeInt(fonts.length);
				for (int i=0; i < fonts.length; i++) {
					out.writeUTF(fonts[i]);
				}
		}
	}

	@Override
	public void runHandler(LibrarianPacketHandler packetHandler) {
		packetHandler.libraryFontRestrictionListPacket(this);
	}

	@Override
	public String toString() {
		return "{LibrarianLibraryFontRestrictionListPacket " + Arrays.toString(fonts) + "," + libraryName + "}";
	}

	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof LibrarianLibraryFontRestrictionListPacket))
			return false;
		LibrarianLibraryFontRestrictionListPacket o = (LibrarianLibraryFontRestrictionListPacket)o1;
		// Arrays.equals compares the arrays element by element and in order, so {"A","B"} does not
		// equal {"B","A"}.
		return Arrays.equals(fonts, o.fonts) && libraryName.equals(o.libraryName);
	}
}
