package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;
import com.seltanex.scheduler.SingletonSchedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A schedule that shows a sequence once, between a start and an end date.
 */
public final class SchedulerTerminatedSingletonPacket extends SchedulerPacket {

  /**
   * Both start and end come from the packet; the unterminated packet gives -1 for end.
   */
  private final Schedule schedule;

  public SchedulerTerminatedSingletonPacket(DataInput in) throws IOException {
    // The body SingletonSchedule.write puts after type 0: u8 priority, long start, long end,
    // UTF title. Arguments are evaluated left to right, so the fields are read in order.
    schedule = new SingletonSchedule(in.readUnsignedByte(), in.readLong(), in.readLong(), in.readUTF());
  }

  public Schedule getSchedule() { return schedule; }

  /**
   * schedule.write puts type 0 and then the body the constructor reads.
   */
  public void write(DataOutput out, int version) throws IOException {
    schedule.write(out, version);
  }

  public void runHandler(SchedulerPacketHandler packetHandler) {
    packetHandler.terminatedSingletonPacket(this);
  }

  public String toString() {
    return "{SchedulerTerminatedSingletonPacket: Schedule" + schedule + "}";
  }

  /**
   * Equal only to another terminated singleton packet whose schedule is equal.
   */
  @Override public boolean equals(Object o1) {
    if(!(o1 instanceof SchedulerTerminatedSingletonPacket)) return false;
    return ((SchedulerTerminatedSingletonPacket)o1).schedule.equals(schedule);
  }
}
