/*
 * Carries one override sequence title after type byte 11. The same message serves both as a
 * command from setOverrideSequence and as a reply to an override query. runHandler sends the
 * packet to the handler's overrideSequencePacket callback.
 */
package com.seltanex.protocols.scheduler;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Sets, or reports, the override sequence, shown whatever the schedules say; an empty title
 * clears it.
 */
public final class SchedulerOverrideSequencePacket extends SchedulerPacket {

  private final String sequenceTitle;

  public SchedulerOverrideSequencePacket(DataInput in) throws IOException {
    // The body is a single UTF string. An empty title is two zero length bytes and nothing more.
    sequenceTitle = in.readUTF();
  }

  public String getSequenceTitle() { return sequenceTitle; }

  public void write(DataOutput out, int version) throws IOException {
    writePacket(out, version, sequenceTitle);
  }

  public static void writePacket(final DataOutput out, final int version, String sequenceTitle) throws IOException {
    switch(version) {
    default:
      out.writeByte(OVERRIDE_SEQUENCE);
      // Example: the title "Ad" is written as the bytes 11, 0, 2, 'A', 'd'.
      out.writeUTF(sequenceTitle);
      break;
    }
  }

  public void runHandler(SchedulerPacketHandler packetHandler) {
    packetHandler.overrideSequencePacket(this);
  }

  public String toString() {
    return "{SchedulerOverrideSequencePacket: " + sequenceTitle + "}";
  }

  @Override public boolean equals(Object o1) {
    if(!(o1 instanceof SchedulerOverrideSequencePacket)) return false;
    SchedulerOverrideSequencePacket o = (SchedulerOverrideSequencePacket)o1;
    // Equality compares only the title, case-sensitively.
    return sequenceTitle.equals(o.sequenceTitle);
  }
}
