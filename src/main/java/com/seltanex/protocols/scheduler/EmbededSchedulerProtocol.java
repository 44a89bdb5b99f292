/*
 * Sends scheduler packets as framed sub-packets of a shared SecureProtocol, tagged with this
 * instance's identifier. Every send takes the SecureProtocol's sendLock, calls startPacket, writes
 * the body to that protocol's output, and then calls finishPacket. Because of the lock, bodies
 * from different writers holding it cannot interleave. Input is supplied from outside through
 * setInput, and the version every send uses is the one setInput last stored.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.scheduler.Schedule;

import java.io.DataInputStream;
import java.io.IOException;

public class EmbededSchedulerProtocol extends SchedulerProtocol
{
  /**
   * Passed to both startPacket and finishPacket for every frame this instance writes.
   */
  final int identifier;
  
  final SecureProtocol protocol;

  public EmbededSchedulerProtocol(SecureProtocol sp, int ident, SchedulerPacketHandler ph)
  {
    super(ph);
    this.protocol=sp;
    this.identifier=ident;
  }
  
  /**
   * Sets authenticated directly, with no handshake in this class; the version stored here governs
   * every later send.
   */
  public void setInput(DataInputStream in, int version)
  {
    this.in = in;
    this.protocolVersion = version;
    this.authenticated = true;
  }
  
  public int getProtocolVersion() { return protocolVersion; }
  
  @Override
  public void requestScheduleList() throws IOException
  {
    synchronized(protocol.sendLock)
    {
      // startPacket must come first and finishPacket last, both inside the lock. Releasing the
      // lock between them would let another writer's bytes land inside this frame.
      protocol.startPacket(identifier);
      SchedulerInformationRequestPacket.writePacket(protocol.out, protocolVersion);
      protocol.finishPacket(identifier);
    }
  }



  @Override
  public void requestDefaultSequence() throws IOException 
  {
    synchronized(protocol.sendLock)
    {
      // For versions 0 and 1 the writer throws IllegalArgumentException, so those versions are
      // rejected before the frame is started.
      if (protocolVersion == 0 || protocolVersion == 1)
        throw new IllegalArgumentException("Default sequence query not supported for protocol version " + protocolVersion);
      protocol.startPacket(identifier);
      SchedulerDefaultSequenceQueryPacket.writePacket(protocol.out, protocolVersion);
      protocol.finishPacket(identifier);
    }
  }



  @Override
  public void sendScheduleList(Schedule[] scheduleList) throws IOException 
  {
    synchronized (protocol.sendLock) {
      protocol.startPacket(identifier);
      SchedulerInformationPacket.writePacket(protocol.out, protocolVersion, scheduleList);
      protocol.finishPacket(identifier);
    }
  }



  @Override
  public void refuseSchedule(String explanation, SchedulerPacket schedulePacket) throws IOException 
  {
    synchronized (protocol.sendLock) {
      protocol.startPacket(identifier);
      SchedulerInvalidSchedulePacket.writePacket(protocol.out, protocolVersion, explanation, schedulePacket);
      protocol.finishPacket(identifier);
    }
  }



  @Override
  public void confirm(SchedulerPacket schedulePacket) throws IOException 
  {
    // Writes the given packet back unchanged through its own write, the same bytes send would
    // produce.
    synchronized (protocol.sendLock) {
      protocol.startPacket(identifier);
      schedulePacket.write(protocol.out, protocolVersion);
      protocol.finishPacket(identifier);
    }
  }



  @Override
  public void send(SchedulerPacket schedulePacket) throws IOException
  {
    synchronized(protocol.sendLock)
    {
      protocol.startPacket(identifier);
      schedulePacket.write(protocol.out, protocolVersion);
      protocol.finishPacket(identifier);
    }
  }



  /**
   * Writes the schedule's own serialization as the frame body; no packet type byte is added here.
   */
  public void send(Schedule schedule) throws IOException 
  {
    synchronized(protocol.sendLock)
    {
      protocol.startPacket(identifier);
      schedule.write(protocol.out, protocolVersion);
      protocol.finishPacket(identifier);
    }
  }

  

  public void setDefaultSequence(String title) throws IOException
  {
    synchronized(protocol.sendLock)
    {
      protocol.startPacket(identifier);
      SchedulerSequencePacket.writePacket(protocol.out, protocolVersion, title);
      protocol.finishPacket(identifier);
    }
  }

  

  @Override
  public void cancelSchedule(Schedule schedule) throws IOException 
  {
    synchronized(protocol.sendLock)
    {
      protocol.startPacket(identifier);
      // The schedule is embedded in a cancellation packet rather than sent directly;
      // send(Schedule) is the plain form.
      SchedulerCancellationPacket.writePacket(protocol.out, protocolVersion, schedule);
      protocol.finishPacket(identifier);
    }
  }



  @Override public void setSignOn(boolean signOn) throws IOException
  {
    synchronized(protocol.sendLock)
    {
      protocol.startPacket(identifier);
      SchedulerSignShutdownPacket.writePacket(protocol.out, protocolVersion, signOn);
      protocol.finishPacket(identifier);
    }
  }


  @Override public void setOverrideSequence(String sequence) throws IOException 
  { 
    synchronized(protocol.sendLock)
    {
      protocol.startPacket(identifier);
      SchedulerOverrideSequencePacket.writePacket(protocol.out, protocolVersion, sequence);
      protocol.finishPacket(identifier);
    }
  }


  @Override public void requestOverrideSequence() throws IOException 
  { 
    synchronized(protocol.sendLock)
    {
      protocol.startPacket(identifier);
      SchedulerOverrideSequenceQueryPacket.writePacket(protocol.out, protocolVersion);
      protocol.finishPacket(identifier);
    }
  }  
  

	/**
	 * Holds this object's monitor and then sendLock; code that needs both must take them in that
	 * order.
	 */
	@Override
	public synchronized void requestDisplayNotification(boolean request, boolean frequentRequests) throws IOException
	{
    synchronized (protocol.sendLock) 
    {
      protocol.startPacket(identifier);
      SchedulerDisplayNotificationRequestPacket.writePacket(protocol.out, protocolVersion, request, frequentRequests);
      protocol.finishPacket(identifier);
    }
	}
	
  /**
   * Uses the same locking as requestDisplayNotification; priority, duration and text are passed to
   * the writer unchanged.
   */
  @Override public synchronized void displayNotification(int priority, int displayDuration, String messageText)
			throws IOException
	{
    synchronized (protocol.sendLock) 
    {
      protocol.startPacket(identifier);
      SchedulerDisplayNotificationPacket.writePacket(protocol.out, protocolVersion, priority, displayDuration, messageText);
      protocol.finishPacket(identifier);
    }
	}		
  
  
  public String toString()
  {
    return "EmbededSchedulerProtocol";
  }
}
