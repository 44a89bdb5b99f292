/*
 * Asks for the special-effects flag of one named library. write emits the 0x19 type byte followed
 * by the name as modified UTF-8, and the stream constructor reads only the name. runHandler routes
 * the query to the handler's specialEffectsEnabledQueryPacket.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianSpecialEffectsEnabledQueryPacket extends LibrarianPacket {

  public static int PACKET_TYPE = 0x19;

  private final String libraryName;

  
  public LibrarianSpecialEffectsEnabledQueryPacket(DataInputStream in) throws IOException {
    libraryName = in.readUTF();
  }

  public LibrarianSpecialEffectsEnabledQueryPacket(String libraryName) {
    this.libraryName=libraryName;
  }

  
  public String getLibraryName() { return libraryName; }

  @Override public void write(DataOutputStream out, int version) throws IOException {
    out.writeByte(PACKET_TYPE);
    out.writeUTF(libraryName);
  }

  /**
   * Emits the same two fields as write without creating a packet; the version argument has no
   * effect on the bytes.
   */
  public static void writePacket(final DataOutputStream out, final int version, final String libraryName) throws IOException {
    {
      out.writeByte(0x19);
      out.writeUTF(libraryName);
    }
  }

  @Override public void runHandler(LibrarianPacketHandler packetHandler) {
    packetHandler.specialEffectsEnabledQueryPacket(this);
  }

  @Override public String toString() {
    return "{" + libraryName  + "}";
  }

  /**
   * Two queries are equal when their library names are equal.
   */
  @Override public boolean equals(Object o1) {
    if(!(o1 instanceof LibrarianSpecialEffectsEnabledQueryPacket)) return false;
    LibrarianSpecialEffectsEnabledQueryPacket o = (LibrarianSpecialEffectsEnabledQueryPacket)o1;
    return libraryName.equals(o.libraryName);
  }
}
