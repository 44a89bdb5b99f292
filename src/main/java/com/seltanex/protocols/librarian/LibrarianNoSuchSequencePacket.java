/*
 * Packet telling the receiver that a requested sequence was not found, naming its library and the
 * sequence itself. It is read and written as two UTF strings, library name first, after the type
 * byte in every version. runHandler passes it to noSuchSequencePacket.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

/** Indicates to the client that it tried to get a sequence that wasn't there */
public final class LibrarianNoSuchSequencePacket extends LibrarianPacket {

        public static int        PACKET_TYPE = 32;
        String libraryName;
        String itemName;
        

        /**
         * Takes any DataInput rather than only a DataInputStream. It expects the type byte to be
         * already consumed, since it begins at the library name.
         */
        public LibrarianNoSuchSequencePacket(DataInput in) throws IOException {
            libraryName = in.readUTF();
            itemName    = in.readUTF();
        }

        /**
         * The argument order is library first, then item; swapping them would swap both fields and
         * the bytes written, with no error.
         */
        public LibrarianNoSuchSequencePacket(String libraryName, String itemName) {
            this.libraryName = libraryName;
            this.itemName    = itemName;
        }

        /** The name of the library of the sequence. */
        public String getLibraryName() {
            return libraryName;
        }

        /** The name of the sequence we couldn't find. */
        public String getSequenceName() {
            return itemName;
        }

        @Override
    	public void write(DataOutputStream out, int version) throws IOException {
		writePacket(out, version, libraryName, itemName);
        }

        /**
         * Accepts any DataOutput, so write can pass its DataOutputStream straight through.
         */
        public static void writePacket(DataOutput out, int version, String libraryName, String itemName) throws IOException {
            switch(version) {
                default:
                    out.writeByte(PACKET_TYPE);
                    out.writeUTF(libraryName);
                    out.writeUTF(itemName);
            }
        }

        @Override
        public void runHandler(LibrarianPacketHandler packetHandler) {
            packetHandler.noSuchSequencePacket(this);
        }

        @Override
        public String toString() {
            return "{LibrarianNoSuchSequencePacket " + libraryName + "," + itemName + "}";
        }

        @Override
        public boolean equals(Object o1) {
            if (!(o1 instanceof LibrarianNoSuchSequencePacket))
                return false;
            
            LibrarianNoSuchSequencePacket o = (LibrarianNoSuchSequencePacket)o1;
            
            return itemName.equals(o.itemName) && libraryName.equals(o.libraryName);
        }
}
