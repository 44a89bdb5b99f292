/*
 * Carries one library's special-effects flag as a librarian packet. write emits the 0x18 type
 * byte, then the name as length-prefixed modified UTF-8, then the flag as a single byte 1 or 0.
 * The stream constructor reads back only the name and the flag, so the type byte must already have
 * been consumed before it runs. runHandler hands the packet to the handler's
 * specialEffectsEnabledPacket.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianSpecialEffectsEnabledPacket extends LibrarianPacket {

  public static int PACKET_TYPE = 0x18;

  private final boolean specialEffectsEnabled;


  private final String libraryName;

  
  public LibrarianSpecialEffectsEnabledPacket(DataInputStream in) throws IOException {
    libraryName = in.readUTF();
    // Only a byte of exactly 1 counts as enabled; 0, 2 or 255 all read as false.
    specialEffectsEnabled = (in.readUnsignedByte() == 1);
  }

  public LibrarianSpecialEffectsEnabledPacket(String libraryName, boolean specialEffectsEnabled) {
    this.specialEffectsEnabled = specialEffectsEnabled;
    this.libraryName=libraryName;
  }

  
  public boolean specialEffectsEnabled() { return specialEffectsEnabled; }
  
  public String getLibraryName() { return libraryName; }

  @Override public void write(DataOutputStream out, int version) throws IOException {
    out.writeByte(PACKET_TYPE);
    out.writeUTF(libraryName);
    out.writeByte(specialEffectsEnabled ? 1 : 0);
  }

  /**
   * Writes the same bytes as write without building a packet; the version argument doesn't change
   * the layout.
   */
  public static void writePacket(final DataOutputStream out, final int version, final String libraryName, final boolean specialEffectsEnabled) throws IOException {
    {
      out.writeByte(0x18);
      out.writeUTF(libraryName);
      out.writeByte(specialEffectsEnabled ? 1 : 0);
    }
  }

  @Override public void runHandler(LibrarianPacketHandler packetHandler) {
    packetHandler.specialEffectsEnabledPacket(this);
  }

  @Override public String toString() {
    return "{LibrarianSpecialEffectsEnabledPacket " + libraryName + "," + specialEffectsEnabled + "}";
  }

  @Override public boolean equals(Object o1) {
    if(!(o1 instanceof LibrarianSpecialEffectsEnabledPacket)) return false;
    LibrarianSpecialEffectsEnabledPacket o = (LibrarianSpecialEffectsEnabledPacket)o1;
    return libraryName.equals(o.libraryName) && specialEffectsEnabled == o.specialEffectsEnabled;
  }
}
