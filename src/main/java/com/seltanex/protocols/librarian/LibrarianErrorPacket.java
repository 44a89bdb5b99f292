/*
 * Carries an s32 error code and a message after the type byte, read back in that order; runHandler
 * passes the packet to errorPacket.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Reports a request that the librarian could not carry out. */
public final class LibrarianErrorPacket extends LibrarianPacket {

	public static int PACKET_TYPE = 20;

	private final int errorCode;
	private final String error;

	public LibrarianErrorPacket (DataInputStream in) throws IOException {
		errorCode = in.readInt();
		error = in.readUTF();
	}

	public LibrarianErrorPacket (int errorCode, String error) {
		this.errorCode = errorCode;
		this.error = error;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getError() {
		return error;
	}

	@Override
	public void write(DataOutputStream out, int version) throws IOException {
		writePacket(out, version, errorCode, error);
	}

	/**
	 * Static counterpart of write that takes the values directly; its only branch is default, so
	 * the layout is the same for every version.
	 */
	public static void writePacket(DataOutputStream out, int version, int errorCode, String error) throws IOException {
		switch(version) {
			default:
				out.writeByte(PACKET_TYPE);
				out.writeInt(errorCode);
				out.writeUTF(error);
		}
	}

	@Override
	public void runHandler(LibrarianPacketHandler packetHandler) {
		packetHandler.errorPacket(this);
	}

	@Override
	public String toString() {
		return "{LibrarianErrorPacket " + errorCode + "," + error + "}";
	}

	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof LibrarianErrorPacket))
			return false;
		LibrarianErrorPacket o = (LibrarianErrorPacket)o1;
		// Equal only when both code and message match; a null message on this side throws
		// NullPointerException.
		return errorCode == o.errorCode && error.equals(o.error);
	}
}
