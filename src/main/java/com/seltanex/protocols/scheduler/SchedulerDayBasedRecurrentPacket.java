/*
 * Encodes a schedule that recurs by day within a time window. The stream constructor reads the
 * cycle and window fields and a priority, then an embedded packet type byte that decides what the
 * schedule runs. That is an event schedule for 3 or 4, or just a sequence title for 8. writePacket
 * emits only the header fields, so the embedded packet has to be written after it, while write
 * delegates the whole encoding to the schedule.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.DayBasedRecurrentSchedule;
import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class SchedulerDayBasedRecurrentPacket extends SchedulerPacket 
{
  public static final int PACKET_TYPE = 0x0A;
  
  private Schedule schedule;
  
  
  public SchedulerDayBasedRecurrentPacket(DataInput in) throws IOException 
  {
    int cycleType = in.readUnsignedByte();
    int cycleData = in.readInt();
    // Hours and minutes are read signed, so a written byte round-trips only for values 0 to 127,
    // which covers 0-23 and 0-59.
    int startHour = in.readByte();
    int startMinute = in.readByte();
    int stopHour = in.readByte();
    int stopMinute = in.readByte();
    // Priority is read unsigned: a priority of 200 goes out as byte 0xC8 and comes back as 200.
    int priority = in.readUnsignedByte();
    
    int packetType = in.readUnsignedByte();
    
    switch(packetType) 
    {
      case 3: schedule = new DayBasedRecurrentSchedule(priority, cycleType, cycleData, startHour, startMinute, stopHour, stopMinute, new SchedulerTerminatedEventPacket(in).getSchedule()); break;
      case 4: schedule = new DayBasedRecurrentSchedule(priority, cycleType, cycleData, startHour, startMinute, stopHour, stopMinute, new SchedulerUnterminatedEventPacket(in).getSchedule()); break;
      case 8: schedule = new DayBasedRecurrentSchedule(priority, cycleType, cycleData, startHour, startMinute, stopHour, stopMinute, new SchedulerSequencePacket(in).getSequenceTitle()); break;
      default: throw new IOException("Illegally embeded scheduler packet (packet type " + packetType + ")");
    }
  }


  public SchedulerDayBasedRecurrentPacket(Schedule schedule) 
  {
    this.schedule = schedule;
  }

  
  public Schedule getSchedule()
  {
    return schedule;
  }

  @Override
  public void write(DataOutput out, int version) throws IOException
  {
    schedule.write(out, version);
  }
  
  
  /**
   * Parameters arrive priority-first but are written priority-last, matching the reader. The order
   * is type, cycle type, four-byte cycle data, four time bytes, then priority, which is ten bytes
   * after the type byte.
   */
  public static void writePacket(final DataOutput out, final int version, int priority, int cycleType, int cycleData, int startHour, int startMinute, int stopHour, int stopMinute) throws IOException 
  {
    switch(version) 
    {
      default:
        out.writeByte(SchedulerDayBasedRecurrentPacket.PACKET_TYPE);
        out.writeByte(cycleType);
        out.writeInt(cycleData);
        out.writeByte(startHour);
        out.writeByte(startMinute);
        out.writeByte(stopHour);
        out.writeByte(stopMinute);
        out.writeByte(priority);
       break;
    }
  }
  

  @Override public void runHandler(SchedulerPacketHandler packetHandler)
  {
    packetHandler.dayBasedRecurrentPacket(this);
  }
  
  public String toString() 
  {
    return "{SchedulerDayBasedRecurrentPacket: Schedule" + schedule.toString() + "}";
  }
  
  @Override public boolean equals(Object o1) {
    if(!(o1 instanceof SchedulerDayBasedRecurrentPacket)) return false;
    SchedulerDayBasedRecurrentPacket o = (SchedulerDayBasedRecurrentPacket)o1;
    return (o.schedule.equals(schedule));
  }
  

}
