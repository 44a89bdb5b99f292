/*
 * Asks for the override sequence. The message is type byte 12 with no body.
 * SchedulerProtocol.requestOverrideSequence writes it through the static writePacket.
 */
package com.seltanex.protocols.scheduler;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Asks for the override sequence; answered with a SchedulerOverrideSequencePacket.
 */
public final class SchedulerOverrideSequenceQueryPacket extends SchedulerPacket {

  /**
   * The query has no body, so nothing is read.
   */
  public SchedulerOverrideSequenceQueryPacket(DataInput in) throws IOException {
  }

  public void write(DataOutput out, int version) throws IOException {
    writePacket(out, version);
  }

  public static void writePacket(final DataOutput out, final int version) throws IOException {
    switch(version) {
    default:
      out.writeByte(OVERRIDE_SEQUENCE_QUERY);
      break;
    }
  }

  public void runHandler(SchedulerPacketHandler packetHandler) {
    packetHandler.overrideSequenceQueryPacket(this);
  }

  public String toString() {
    return "{SchedulerOverrideSequenceQueryPacket}";
  }

  @Override public boolean equals(Object o1) {
    // The class has no fields, so any two instances are equal.
    return o1 instanceof SchedulerOverrideSequenceQueryPacket;
  }
}
