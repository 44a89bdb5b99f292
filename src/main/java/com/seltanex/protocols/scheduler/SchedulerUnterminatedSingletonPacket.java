package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;
import com.seltanex.scheduler.SingletonSchedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A schedule that shows a sequence from a start date on, with no end.
 */
public final class SchedulerUnterminatedSingletonPacket extends SchedulerPacket {

  private final Schedule schedule;

  public SchedulerUnterminatedSingletonPacket(DataInput in) throws IOException {
    // The body SingletonSchedule.write puts after type 1: u8 priority, long start, UTF title.
    // Arguments are evaluated left to right, so the fields are read in order.
    schedule = new SingletonSchedule(in.readUnsignedByte(), in.readLong(), -1, in.readUTF());
  }

  public Schedule getSchedule() { return schedule; }

  /**
   * schedule.write puts type 1 and then the body the constructor reads, with no end.
   */
  public void write(DataOutput out, int version) throws IOException {
    schedule.write(out, version);
  }

  public void runHandler(SchedulerPacketHandler packetHandler) {
    packetHandler.unterminatedSingletonPacket(this);
  }

  public String toString() {
    return "{SchedulerUnterminatedSingletonPacket: Schedule" + schedule + "}";
  }

  @Override public boolean equals(Object o1) {
    if(!(o1 instanceof SchedulerUnterminatedSingletonPacket)) return false;
    return ((SchedulerUnterminatedSingletonPacket)o1).schedule.equals(schedule);
  }
}
