/*
 * Asks for the schedule list. The message is type byte 6 with no body.
 * SchedulerProtocol.requestScheduleList writes it through the static writePacket.
 */
package com.seltanex.protocols.scheduler;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Asks the scheduler for its schedules; answered with a SchedulerInformationPacket.
 */
public final class SchedulerInformationRequestPacket extends SchedulerPacket {

  /**
   * There is no body, so the constructor reads nothing.
   */
  public SchedulerInformationRequestPacket(DataInput in) throws IOException {
  }

  public void write(DataOutput out, int version) throws IOException {
    writePacket(out, version);
  }

  public static void writePacket(final DataOutput out, final int version) throws IOException {
    switch(version) {
    default:
      out.writeByte(INFORMATION_REQUEST);
      break;
    }
  }

  public void runHandler(SchedulerPacketHandler packetHandler) {
    packetHandler.informationRequestPacket(this);
  }

  public String toString() {
    return "{SchedulerInformationRequestPacket}";
  }

  @Override public boolean equals(Object o1) {
    // Packets of this class carry no fields, so any two of them are equal.
    return o1 instanceof SchedulerInformationRequestPacket;
  }
}
