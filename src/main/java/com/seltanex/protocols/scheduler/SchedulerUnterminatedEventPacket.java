package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.EventSchedule;
import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A schedule that shows a sequence for a duration whenever a data source reports a value
 * in a range.
 */
public final class SchedulerUnterminatedEventPacket extends SchedulerPacket {

  private final Schedule schedule;

  public SchedulerUnterminatedEventPacket(DataInput in) throws IOException {
    schedule = readSchedule(in);
  }

  /**
   * Reads only the body; the caller has already taken the type byte.
   * SchedulerTerminatedEventPacket uses it too, since its body is the same.
   */
  static Schedule readSchedule(DataInput in) throws IOException {
    // The body EventSchedule.write puts after type 4: u8 priority, UTF source id, int minimum,
    // int maximum, int duration, UTF title. Arguments are evaluated left to right, so the fields
    // are read in order.
    return new EventSchedule(in.readUnsignedByte(), in.readUTF(), in.readInt(), in.readInt(), in.readInt(), in.readUTF());
  }

  public Schedule getSchedule() { return schedule; }

  /**
   * schedule.write puts type 4 and then the body readSchedule reads.
   */
  public void write(DataOutput out, int version) throws IOException {
    schedule.write(out, version);
  }

  public void runHandler(SchedulerPacketHandler packetHandler) {
    packetHandler.unterminatedEventPacket(this);
  }

  public String toString() {
    return "{SchedulerUnterminatedEventPacket: Schedule" + schedule + "}";
  }

  /**
   * Equal only to another unterminated event packet whose schedule is equal.
   */
  @Override public boolean equals(Object o1) {
    if(!(o1 instanceof SchedulerUnterminatedEventPacket)) return false;
    return ((SchedulerUnterminatedEventPacket)o1).schedule.equals(schedule);
  }
}
