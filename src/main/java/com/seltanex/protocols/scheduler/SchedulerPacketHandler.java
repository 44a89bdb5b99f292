package com.seltanex.protocols.scheduler;

/**
 * Base class for receivers of decoded scheduler packets. Every callback is an empty no-op, so a
 * subclass overrides only the packets it cares about.
 */
public abstract class SchedulerPacketHandler
{
  /**
   * Called when the handler is given to a SchedulerProtocol.
   */
  public void setProtocolHandler(SchedulerProtocol p) {}

  /**
   * Called from SchedulerProtocol.readPacket(); a RuntimeException thrown here is logged, and the
   * remaining handlers still get the packet.
   */
  public void terminatedSingletonPacket(SchedulerTerminatedSingletonPacket p) {}
  public void unterminatedSingletonPacket(SchedulerUnterminatedSingletonPacket p) {}
  public void recurrentPacket(SchedulerRecurrentPacket p) {}
  public void dayBasedRecurrentPacket(SchedulerDayBasedRecurrentPacket p) {}
  public void terminatedEventPacket(SchedulerTerminatedEventPacket p) {}
  public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p) {}
  public void cancellationPacket(SchedulerCancellationPacket p) {}

  public void informationRequestPacket(SchedulerInformationRequestPacket p) {}
  public void informationPacket(SchedulerInformationPacket p) {}
  public void invalidSchedulePacket(SchedulerInvalidSchedulePacket p) {}

  /**
   * Carries the default sequence, as sent by SchedulerProtocol.setDefaultSequence.
   */
  public void sequencePacket(SchedulerSequencePacket p) {}
  public void defaultSequenceQueryPacket(SchedulerDefaultSequenceQueryPacket p) {}
  public void overrideSequencePacket(SchedulerOverrideSequencePacket p) {}
  public void overrideSequenceQueryPacket(SchedulerOverrideSequenceQueryPacket p) {}

  /**
   * Also receives the packets sent by setSignOn.
   */
  public void signShutdownPacket(SchedulerSignShutdownPacket p) {}
  public void displayNotificationRequestPacket(SchedulerDisplayNotificationRequestPacket p) {}
  public void displayNotificationPacket(SchedulerDisplayNotificationPacket p) {}
}
