/*
 * Carries a request to cancel a schedule. Read from a stream, it consumes an embedded packet type
 * byte and decodes the matching schedule packet. It keeps that schedule as the canceled one and
 * wraps it in a CancellationSchedule for getSchedule. Built from a Schedule, it stores that one
 * object in both roles. Writing emits the 0x05 type byte followed by the canceled schedule's own
 * bytes.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.CancellationSchedule;
import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class SchedulerCancellationPacket extends SchedulerPacket {

  public static int PACKET_TYPE = 0x05;
  
  private Schedule schedule;
  private Schedule embededSchedule;
  
  public SchedulerCancellationPacket(DataInput in) throws IOException {

    int packetType = in.readUnsignedByte();

    // Accepted embedded types are 0 to 4, 8 and 10. For example, a byte of 10 hands the rest of
    // the stream to the day-based recurrent reader, while 5, 6, 7, 9 or anything above 10 raises
    // an IOException.
    switch(packetType) {
      case 0: schedule = new CancellationSchedule(embededSchedule=new SchedulerTerminatedSingletonPacket(in).getSchedule()); break;
      case 1: schedule = new CancellationSchedule(embededSchedule=new SchedulerUnterminatedSingletonPacket(in).getSchedule()); break;
      case 2: schedule = new CancellationSchedule(embededSchedule=new SchedulerRecurrentPacket(in).getSchedule()); break;
      case 3: schedule = new CancellationSchedule(embededSchedule=new SchedulerTerminatedEventPacket(in).getSchedule()); break;
      case 4: schedule = new CancellationSchedule(embededSchedule=new SchedulerUnterminatedEventPacket(in).getSchedule()); break;
      case 8: schedule = new CancellationSchedule(embededSchedule=new SchedulerSequencePacket(in).getSchedule()); break;
      case 10: schedule = new CancellationSchedule(embededSchedule=new SchedulerDayBasedRecurrentPacket(in).getSchedule()); break;
      default: throw new IOException("Illegally embeded scheduler packet (packet type " + packetType + ")");
    }
  }

  /**
   * A packet built this way embeds the given schedule, which write() passes to writePacket.
   */
  public SchedulerCancellationPacket(Schedule schedule) {
    this.schedule = schedule;
    this.embededSchedule = schedule;
  }

  public Schedule getSchedule() { return schedule; }
  
  public Schedule getCanceledSchedule() { return embededSchedule; }

  public void write(DataOutput out, int version) throws IOException {
    writePacket(out, version, embededSchedule);
  }

  /**
   * Every version takes the default branch, so the layout doesn't vary. For the reader to accept
   * the result, the schedule's write must begin with one of the embedded type bytes listed above.
   */
  public static void writePacket(final DataOutput out, final int version, final Schedule scheduleToCancel) throws IOException {
     switch(version) {
     default:
       out.writeByte(SchedulerCancellationPacket.PACKET_TYPE);
       scheduleToCancel.write(out, version);
      break;
    }
    
  }
  
  public void runHandler(SchedulerPacketHandler packetHandler) {
    packetHandler.cancellationPacket(this);
  }
  
  public String toString() {
    return "{SchedulerCancellationPacket: Schedule" + schedule.toString() + "}";
  }
  
  @Override public boolean equals(Object o1) {
    if(!(o1 instanceof SchedulerCancellationPacket)) return false;
    SchedulerCancellationPacket o = (SchedulerCancellationPacket)o1;
    return (o.schedule.equals(schedule));
  }
  
}
