/*
 * Carries a single on/off flag byte after type byte 13. SchedulerProtocol.setSignOn writes it
 * through the static writePacket, and the stream constructor reads the flag back.
 */
package com.seltanex.protocols.scheduler;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Turns the sign on or off.
 */
public final class SchedulerSignShutdownPacket extends SchedulerPacket {

  private final boolean signOn;

  public boolean getSignOn() { return signOn; }

  public SchedulerSignShutdownPacket(DataInput in) throws IOException {
    // Only the byte 1 means on. The value 0 and every other value mean off.
    signOn = in.readUnsignedByte() == 1;
  }

  public void write(DataOutput out, int version) throws IOException {
    writePacket(out, version, signOn);
  }

  public static void writePacket(final DataOutput out, final int version, boolean signOn) throws IOException {
    switch(version) {
    default:
      out.writeByte(SIGN_SHUTDOWN);
      // Example: signOn true is written as the two bytes 13, 1.
      out.writeByte(signOn ? 1 : 0);
      break;
    }
  }

  public void runHandler(SchedulerPacketHandler packetHandler) {
    packetHandler.signShutdownPacket(this);
  }

  public String toString() {
    return "{SchedulerSignShutdownPacket: " + signOn + "}";
  }

  @Override public boolean equals(Object o1) {
    if(!(o1 instanceof SchedulerSignShutdownPacket)) return false;
    SchedulerSignShutdownPacket o = (SchedulerSignShutdownPacket)o1;
    // The flag alone decides equality.
    return signOn == o.signOn;
  }
}
