/*
 * Turns display notifications on or off, using two flag bytes after type byte 15.
 * SchedulerProtocol.requestDisplayNotification writes it through the static writePacket. The
 * stream constructor decodes the flags back into booleans.
 */
package com.seltanex.protocols.scheduler;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Asks the scheduler to send, or stop sending, a SchedulerDisplayNotificationPacket whenever
 * the sign shows something; frequentRequests asks for every change instead of a summary.
 */
public final class SchedulerDisplayNotificationRequestPacket extends SchedulerPacket {

  private final boolean request;
  private final boolean frequentRequests;

  public SchedulerDisplayNotificationRequestPacket(DataInput in) throws IOException {
    // Only the byte value 1 reads as true. Both 0 and any other value, such as 2, read as false.
    request = in.readUnsignedByte() == 1;
    frequentRequests = in.readUnsignedByte() == 1;
  }

  public void write(DataOutput out, int version) throws IOException {
    writePacket(out, version, request, frequentRequests);
  }

  public static void writePacket(final DataOutput out, final int version, boolean request, boolean frequentRequests) throws IOException {
    switch(version) {
    default:
      out.writeByte(DISPLAY_NOTIFICATION_REQUEST);
      // Example: request true and frequentRequests false are written as the bytes 15, 1, 0.
      out.writeByte(request ? 1 : 0);
      out.writeByte(frequentRequests ? 1 : 0);
      break;
    }
  }

  public void runHandler(SchedulerPacketHandler packetHandler) {
    packetHandler.displayNotificationRequestPacket(this);
  }

  public String toString() {
    return "{SchedulerDisplayNotificationRequestPacket: " + request + ", " + frequentRequests + "}";
  }

  @Override public boolean equals(Object o1) {
    if(!(o1 instanceof SchedulerDisplayNotificationRequestPacket)) return false;
    SchedulerDisplayNotificationRequestPacket o = (SchedulerDisplayNotificationRequestPacket)o1;
    // Both flags must match for two packets to be equal.
    return request == o.request && frequentRequests == o.frequentRequests;
  }
}
