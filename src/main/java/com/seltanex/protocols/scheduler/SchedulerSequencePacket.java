/*
 * Carries the default sequence title after type byte 8. setDefaultSequence writes it through the
 * static writePacket, and SchedulerProtocol.readPacket decodes it again.
 */
package com.seltanex.protocols.scheduler;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Sets, or reports, the default sequence: the one shown when no schedule is active.
 */
public final class SchedulerSequencePacket extends SchedulerPacket {

  private final String sequenceTitle;

  public SchedulerSequencePacket(DataInput in) throws IOException {
    // The body is one UTF string, and an empty title is valid.
    sequenceTitle = in.readUTF();
  }

  public String getSequenceTitle() { return sequenceTitle; }

  public void write(DataOutput out, int version) throws IOException {
    writePacket(out, version, sequenceTitle);
  }

  public static void writePacket(final DataOutput out, final int version, String sequenceTitle) throws IOException {
    switch(version) {
    default:
      out.writeByte(SEQUENCE);
      // writeUTF throws UTFDataFormatException if the title encodes to more than 65535 bytes.
      out.writeUTF(sequenceTitle);
      break;
    }
  }

  public void runHandler(SchedulerPacketHandler packetHandler) {
    packetHandler.sequencePacket(this);
  }

  public String toString() {
    return "{SchedulerSequencePacket: " + sequenceTitle + "}";
  }

  @Override public boolean equals(Object o1) {
    if(!(o1 instanceof SchedulerSequencePacket)) return false;
    SchedulerSequencePacket o = (SchedulerSequencePacket)o1;
    // Only the title decides equality.
    return sequenceTitle.equals(o.sequenceTitle);
  }
}
