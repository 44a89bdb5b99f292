/*
 * Returns a refused schedule along with a reason. The layout is type byte 9, a UTF reason, and
 * then the refused packet in full, including its own type byte. SchedulerProtocol.refuseSchedule
 * writes it through writePacket. Reading decodes the nested packet through
 * SchedulerProtocol.readPacket.
 */
package com.seltanex.protocols.scheduler;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Refuses a schedule: the reason, then the refused packet as it was sent.
 */
public final class SchedulerInvalidSchedulePacket extends SchedulerPacket {

  private final String reason;
  private final SchedulerPacket refusedPacket;

  public SchedulerInvalidSchedulePacket(DataInput in) throws IOException {
    reason = in.readUTF();
    // The nested packet is read with full type dispatch, so an unknown inner type makes the whole
    // message throw an IOException.
    refusedPacket = SchedulerProtocol.readPacket(in);
  }

  public String getReason() { return reason; }

  public void write(DataOutput out, int version) throws IOException {
    writePacket(out, version, reason, refusedPacket);
  }

  public static void writePacket(final DataOutput out, final int version, String reason, SchedulerPacket refusedPacket) throws IOException {
    switch(version) {
    default:
      out.writeByte(INVALID_SCHEDULE);
      out.writeUTF(reason);
      // The refused packet writes its own type byte and body at the same version as the outer
      // message.
      refusedPacket.write(out, version);
      break;
    }
  }

  public void runHandler(SchedulerPacketHandler packetHandler) {
    packetHandler.invalidSchedulePacket(this);
  }

  public String toString() {
    return "{SchedulerInvalidSchedulePacket: " + reason + ", " + refusedPacket + "}";
  }

  @Override public boolean equals(Object o1) {
    if(!(o1 instanceof SchedulerInvalidSchedulePacket)) return false;
    SchedulerInvalidSchedulePacket o = (SchedulerInvalidSchedulePacket)o1;
    // Both the reason and the nested packet must be equal, and the nested packet is compared with
    // its own equals.
    return reason.equals(o.reason) && refusedPacket.equals(o.refusedPacket);
  }
}
