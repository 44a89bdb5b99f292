/*
 * Reports what the sign shows. The message is type byte 16, then two ints and a UTF text. The
 * stream constructor and writePacket use the same field order. runHandler gives the packet to the
 * handler's displayNotificationPacket callback. SchedulerProtocol.displayNotification sends the
 * same layout through writePacket without building an object.
 */
package com.seltanex.protocols.scheduler;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Tells the client what the sign shows: the priority of the schedule behind it, how long it is
 * shown (seconds) and its text.
 */
public final class SchedulerDisplayNotificationPacket extends SchedulerPacket {

  private final int priority;
  private final int displayDuration;
  private final String messageText;

  public SchedulerDisplayNotificationPacket(DataInput in) throws IOException {
    // The fields are read in the order writePacket writes them: priority, then duration, then
    // text.
    priority = in.readInt();
    displayDuration = in.readInt();
    messageText = in.readUTF();
  }

  public void write(DataOutput out, int version) throws IOException {
    writePacket(out, version, priority, displayDuration, messageText);
  }

  public static void writePacket(final DataOutput out, final int version, int priority, int displayDuration, String messageText) throws IOException {
    switch(version) {
    default:
      // DISPLAY_NOTIFICATION is inherited from SchedulerPacket.
      out.writeByte(DISPLAY_NOTIFICATION);
      out.writeInt(priority);
      out.writeInt(displayDuration);
      // Example: priority 3, duration 10 and the text "Hi" take 1 + 4 + 4 + 4 = 13 bytes.
      out.writeUTF(messageText);
      break;
    }
  }

  public void runHandler(SchedulerPacketHandler packetHandler) {
    packetHandler.displayNotificationPacket(this);
  }

  public String toString() {
    return "{SchedulerDisplayNotificationPacket: " + priority + ", " + displayDuration + ", " + messageText + "}";
  }

  @Override public boolean equals(Object o1) {
    if(!(o1 instanceof SchedulerDisplayNotificationPacket)) return false;
    SchedulerDisplayNotificationPacket o = (SchedulerDisplayNotificationPacket)o1;
    // The text must be non-null for this comparison to return a result.
    return priority == o.priority && displayDuration == o.displayDuration && messageText.equals(o.messageText);
  }
}
