/*
 * A default-sequence query with no body. writePacket emits the single PACKET_ID byte, the stream
 * constructor reads nothing, and runHandler routes the packet to the handler's
 * defaultSequenceQueryPacket.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class SchedulerDefaultSequenceQueryPacket extends SchedulerPacket {

  public static final int PACKET_TYPE = 0x00;
  /**
   * writePacket uses this value, not PACKET_TYPE, as the byte on the wire.
   */
  public static final int PACKET_ID = 0x0E;
  
  public SchedulerDefaultSequenceQueryPacket(DataInput in) throws IOException 
  {
  }

  public SchedulerDefaultSequenceQueryPacket() {}

  /**
   * A query carries no schedule, so this is always null.
   */
  public Schedule getSchedule() { return null; }

  public void write(DataOutput out, int version) throws IOException 
  {
    writePacket(out, version);
  }

  /**
   * Refused for scheduler protocol versions 0 and 1.
   * @param out
   * @param version
   * @throws IOException
   */
  public static void writePacket(final DataOutput out, final int version) throws IOException 
  {
    switch(version)
    {
      case 0: case 1: 
        throw new IllegalArgumentException("The Scheduler Default Sequence Query Packet is only available in scheduler protocol version 3 or later."); 
      default:
        out.writeByte(SchedulerDefaultSequenceQueryPacket.PACKET_ID);
       break;
    }
  }

  public void runHandler(SchedulerPacketHandler packetHandler) {
    packetHandler.defaultSequenceQueryPacket(this);
  }

  public String toString() {
    return "{SchedulerDefaultSequenceQueryPacket}";
  }

  /**
   * Any two instances are equal, since the packet has no fields.
   */
  @Override public boolean equals(Object o1) {
    if(!(o1 instanceof SchedulerDefaultSequenceQueryPacket)) return false;
    return true;
  }

}
