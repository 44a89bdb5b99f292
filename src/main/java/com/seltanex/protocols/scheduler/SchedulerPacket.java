package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Base of all scheduler messages. Each one is written as its type byte followed by its body;
 * the type bytes are the constants below, plus 0x05 (SchedulerCancellationPacket), 0x0A
 * (SchedulerDayBasedRecurrentPacket) and 0x0E (SchedulerDefaultSequenceQueryPacket).
 */
public abstract class SchedulerPacket {

  /**
   * Type bytes decoded by SchedulerProtocol.readPacket. A new type must take a value unused here
   * and by 5, 10 and 14, or it decodes as the wrong class.
   */
  public static final int TERMINATED_SINGLETON = 0;
  public static final int UNTERMINATED_SINGLETON = 1;
  public static final int RECURRENT = 2;
  public static final int TERMINATED_EVENT = 3;
  public static final int UNTERMINATED_EVENT = 4;
  public static final int INFORMATION_REQUEST = 6;
  public static final int INFORMATION = 7;
  public static final int SEQUENCE = 8;
  public static final int INVALID_SCHEDULE = 9;
  public static final int OVERRIDE_SEQUENCE = 11;
  public static final int OVERRIDE_SEQUENCE_QUERY = 12;
  public static final int SIGN_SHUTDOWN = 13;
  public static final int DISPLAY_NOTIFICATION_REQUEST = 15;
  public static final int DISPLAY_NOTIFICATION = 16;

  public abstract void runHandler(SchedulerPacketHandler packetHandler);

  /**
   * Must write the type byte before the body, so readPacket can decode the result.
   */
  public abstract void write(DataOutput out, int version) throws IOException;

  /**
   * The schedule this packet carries, or null for packets that carry none.
   */
  public Schedule getSchedule() { return null; }
}
