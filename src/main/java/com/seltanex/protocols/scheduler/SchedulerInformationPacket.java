/*
 * Carries a list of scheduler packets behind type byte 7 and a two-byte count. Decoding sends each
 * element back through SchedulerProtocol.readPacket, so an element is any packet type that method
 * knows. There are two ways to write the list. The instance write re-emits the decoded packets.
 * The static writePacket writes Schedule objects directly, and each one emits its own type byte
 * and body.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * The scheduler's schedules: a u16 count, then each schedule as the packet it writes itself.
 */
public final class SchedulerInformationPacket extends SchedulerPacket {

  private final SchedulerPacket[] schedulerPackets;

  public SchedulerInformationPacket(DataInput in) throws IOException {
    // readUnsignedShort gives a count from 0 to 65535, and the array is sized from it before any
    // element is read.
    schedulerPackets = new SchedulerPacket[in.readUnsignedShort()];
    for(int i = 0; i < schedulerPackets.length; i++)
      schedulerPackets[i] = SchedulerProtocol.readPacket(in);
  }

  public SchedulerPacket[] getSchedulerPackets() { return schedulerPackets; }

  public void write(DataOutput out, int version) throws IOException {
    // This path does not switch on version, but it writes the same bytes as writePacket.
    out.writeByte(INFORMATION);
    // writeShort keeps the low 16 bits of the length, and the reader treats them as unsigned, so
    // counts from 0 to 65535 come back unchanged.
    out.writeShort(schedulerPackets.length);
    for(SchedulerPacket p : schedulerPackets)
      p.write(out, version);
  }

  public static void writePacket(final DataOutput out, final int version, final Schedule[] schedules) throws IOException {
    switch(version) {
    default:
      out.writeByte(INFORMATION);
      out.writeShort(schedules.length);
      for(Schedule s : schedules)
        s.write(out, version);
      break;
    }
  }

  public void runHandler(SchedulerPacketHandler packetHandler) {
    packetHandler.informationPacket(this);
  }

  public String toString() {
    return "{SchedulerInformationPacket: " + Arrays.toString(schedulerPackets) + "}";
  }

  @Override public boolean equals(Object o1) {
    if(!(o1 instanceof SchedulerInformationPacket)) return false;
    // Equality is element-wise and depends on order, using the equals of each nested packet.
    return Arrays.equals(schedulerPackets, ((SchedulerInformationPacket)o1).schedulerPackets);
  }
}
