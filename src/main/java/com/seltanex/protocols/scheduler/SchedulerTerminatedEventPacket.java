package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A schedule that shows a sequence when a data source reports a value in a range. It has
 * the body of SchedulerUnterminatedEventPacket and is kept as the same EventSchedule.
 */
public final class SchedulerTerminatedEventPacket extends SchedulerPacket {

  private final Schedule schedule;

  public SchedulerTerminatedEventPacket(DataInput in) throws IOException {
    // The body is the same as the unterminated event packet's, so its reader is shared; only the
    // packet class and handler method differ.
    schedule = SchedulerUnterminatedEventPacket.readSchedule(in);
  }

  public Schedule getSchedule() { return schedule; }

  /**
   * schedule.write chooses the type byte, which is the one EventSchedule.write puts.
   */
  public void write(DataOutput out, int version) throws IOException {
    schedule.write(out, version);
  }

  public void runHandler(SchedulerPacketHandler packetHandler) {
    packetHandler.terminatedEventPacket(this);
  }

  public String toString() {
    return "{SchedulerTerminatedEventPacket: Schedule" + schedule + "}";
  }

  @Override public boolean equals(Object o1) {
    if(!(o1 instanceof SchedulerTerminatedEventPacket)) return false;
    return ((SchedulerTerminatedEventPacket)o1).schedule.equals(schedule);
  }
}
