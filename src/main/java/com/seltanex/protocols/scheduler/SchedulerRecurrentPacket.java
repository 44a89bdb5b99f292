package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.RecurrentSchedule;
import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A schedule that shows a sequence for a duration every period.
 */
public final class SchedulerRecurrentPacket extends SchedulerPacket {

  /**
   * Always a RecurrentSchedule; write, equals and toString all go through it.
   */
  private final Schedule schedule;

  public SchedulerRecurrentPacket(DataInput in) throws IOException {
    // The body RecurrentSchedule.write puts after type 2: u8 priority, long start, int period,
    // int duration, UTF title. Arguments are evaluated left to right, so the fields are read in
    // order.
    schedule = new RecurrentSchedule(in.readUnsignedByte(), in.readLong(), in.readInt(), in.readInt(), in.readUTF());
  }

  public Schedule getSchedule() { return schedule; }

  /**
   * schedule.write puts the type byte and then the body, the same bytes the constructor reads once
   * the type is taken.
   */
  public void write(DataOutput out, int version) throws IOException {
    schedule.write(out, version);
  }

  /**
   * Each packet class calls its own handler method, so handlers need no type checks.
   */
  public void runHandler(SchedulerPacketHandler packetHandler) {
    packetHandler.recurrentPacket(this);
  }

  public String toString() {
    return "{SchedulerRecurrentPacket: Schedule" + schedule + "}";
  }

  @Override public boolean equals(Object o1) {
    if(!(o1 instanceof SchedulerRecurrentPacket)) return false;
    return ((SchedulerRecurrentPacket)o1).schedule.equals(schedule);
  }
}
