/*
 * Connects scheduler packets to the stream the superclass manages. On input, the static readPacket
 * picks the packet class from the type byte, and the instance readPacket gives the decoded packet
 * first to the main handler and then to each listener. On output, every public send method goes
 * through sendPacket, which calls waitForVersionNegotiation, writes under the instance lock and
 * flushes. Because of that lock, these methods can be called from several threads.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.info.Log;
import com.seltanex.net.Reconnector;
import com.seltanex.protocols.SolartechProtocol;
import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Scheduler protocol on top of SolartechProtocol: schedules, the default and override sequence,
 * sign on/off and display notifications of one board. Its handler is given to the constructor;
 * addListener adds more, which get every packet after it. The same class serves both ends: the daemon's replies (sendScheduleList,
 * refuseSchedule, confirm, displayNotification) are here too.
 */
public class SchedulerProtocol extends SolartechProtocol
{
	/**
	 * This tag is passed to Log.warn when a handler throws during dispatch.
	 */
	private static final String LOG_ID = "SchedulerProtocol";

	/**
	 * Version 2 added the default and override sequence queries.
	 */
	private final static int VERSION = 2;

	/**
	 * The main handler always runs first. It is not in the listeners list, so if it is also added
	 * through addListener it runs twice for each packet.
	 */
	protected SchedulerPacketHandler packetHandler;
	/**
	 * Copy-on-write lets addListener run on another thread while readPacket copies the list.
	 */
	private final List<SchedulerPacketHandler> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Creates a protocol with no secret, no reconnector and both flags false. As a protected
	 * constructor, it is open only to subclasses and to this package.
	 */
	protected SchedulerProtocol(SchedulerPacketHandler packetHandler)
	{
		super(null, null, false, false);
		// The superclass field can only be assigned after super() has run, so this assignment
		// follows the call.
		this.MAXIMUM_PROTOCOL_VERSION = VERSION;
		setHandler(packetHandler);
	}

	public SchedulerProtocol(Reconnector cm, byte[] secret, boolean isServer, boolean canRestart, boolean waitForConnect, SchedulerPacketHandler packetHandler)
	{
		super(secret, cm, canRestart, waitForConnect);
		this.isServer = isServer;
		this.MAXIMUM_PROTOCOL_VERSION = VERSION;
		setHandler(packetHandler);
	}

	private void setHandler(SchedulerPacketHandler packetHandler)
	{
		this.packetHandler = packetHandler;
		// The handler learns of this protocol as soon as it is installed. The base callback does
		// nothing, so only an override keeps the reference.
		packetHandler.setProtocolHandler(this);
	}

	public void addListener(SchedulerPacketHandler handler)
	{
		// contains uses equals, so an equal handler is not added twice, but setProtocolHandler
		// still runs again for it.
		if(!listeners.contains(handler))
			listeners.add(handler);
		handler.setProtocolHandler(this);
	}

	/**
	 * Reads one packet: its type byte, then the body of that type. Also reads schedule files
	 * (ScheduleBundle), which hold schedules as the packets they write.
	 */
	public static SchedulerPacket readPacket(DataInput in) throws IOException
	{
		// The type is one unsigned byte from 0 to 255. An end of stream throws EOFException here.
		int type = in.readUnsignedByte();
		switch(type)
		{
			case SchedulerPacket.TERMINATED_SINGLETON: return new SchedulerTerminatedSingletonPacket(in);
			case SchedulerPacket.UNTERMINATED_SINGLETON: return new SchedulerUnterminatedSingletonPacket(in);
			case SchedulerPacket.RECURRENT: return new SchedulerRecurrentPacket(in);
			case SchedulerPacket.TERMINATED_EVENT: return new SchedulerTerminatedEventPacket(in);
			case SchedulerPacket.UNTERMINATED_EVENT: return new SchedulerUnterminatedEventPacket(in);
			// This value must match the type byte that SchedulerCancellationPacket writes, or
			// cancellations will no longer decode.
			case 0x05: // SchedulerCancellationPacket.PACKET_TYPE
				return new SchedulerCancellationPacket(in);
			case SchedulerPacket.INFORMATION_REQUEST: return new SchedulerInformationRequestPacket(in);
			case SchedulerPacket.INFORMATION: return new SchedulerInformationPacket(in);
			case SchedulerPacket.SEQUENCE: return new SchedulerSequencePacket(in);
			case SchedulerPacket.INVALID_SCHEDULE: return new SchedulerInvalidSchedulePacket(in);
			// Case labels must be distinct compile-time constants, so the constants of the packet
			// classes used here and below must not collide with any other label.
			case SchedulerDayBasedRecurrentPacket.PACKET_TYPE: return new SchedulerDayBasedRecurrentPacket(in);
			case SchedulerPacket.OVERRIDE_SEQUENCE: return new SchedulerOverrideSequencePacket(in);
			case SchedulerPacket.OVERRIDE_SEQUENCE_QUERY: return new SchedulerOverrideSequenceQueryPacket(in);
			case SchedulerPacket.SIGN_SHUTDOWN: return new SchedulerSignShutdownPacket(in);
			case SchedulerDefaultSequenceQueryPacket.PACKET_ID: return new SchedulerDefaultSequenceQueryPacket(in);
			case SchedulerPacket.DISPLAY_NOTIFICATION_REQUEST: return new SchedulerDisplayNotificationRequestPacket(in);
			case SchedulerPacket.DISPLAY_NOTIFICATION: return new SchedulerDisplayNotificationPacket(in);
			// An unknown type leaves its body unread, so the stream cannot go on.
			default: throw new IOException("Unsupported packet! (type " + type + ")");
		}
	}

	@Override
	public void readPacket() throws IOException
	{
		// A malformed or unknown packet throws here, before any handler runs, and the IOException
		// leaves this method.
		SchedulerPacket p = readPacket(in);
		// A failing handler is logged; the stream is still in place for the next packet.
		ArrayList<SchedulerPacketHandler> handlers = new ArrayList<>(listeners);
		// The main handler is placed ahead of the listeners, which keep the order they were added
		// in. The copy is taken once per packet, so a listener added during dispatch starts with
		// the next packet.
		handlers.add(0, packetHandler);
		for(SchedulerPacketHandler h : handlers)
		{
			try
			{
				p.runHandler(h);
			}
			catch(RuntimeException ex)
			{
				// Only RuntimeException is caught, so Errors still propagate.
				Log.warn(LOG_ID, ex);
			}
		}
	}

	/**
	 * The handler has no connection callbacks.
	 */
	@Override
	public void connectionOpened() {}

	@Override
	public void connectionClosed() {}

	// Packet sending functions.

	private interface PacketWriter
	{
		/**
		 * This has the same shape as the static writePacket methods and SchedulerPacket.write, so
		 * method references and lambdas fit it. A DataOutputStream is accepted where those take a
		 * DataOutput.
		 */
		void write(DataOutputStream out, int version) throws IOException;
	}

	/**
	 * The instance lock is held from the first byte to the flush, so packets sent through here
	 * from two threads do not interleave.
	 */
	private synchronized void sendPacket(PacketWriter packet) throws IOException
	{
		waitForVersionNegotiation();
		// protocolVersion is read only after waitForVersionNegotiation returns, so every packet
		// uses the layout of the negotiated version.
		packet.write(out, protocolVersion);
		// A flush follows each packet, so the packet is pushed out as soon as it is written.
		out.flush();
	}

	public void requestScheduleList() throws IOException
	{
		// The method reference matches PacketWriter because writePacket takes (DataOutput, int).
		sendPacket(SchedulerInformationRequestPacket::writePacket);
	}

	public void requestDefaultSequence() throws IOException
	{
		sendPacket(SchedulerDefaultSequenceQueryPacket::writePacket);
	}

	public void requestOverrideSequence() throws IOException
	{
		sendPacket(SchedulerOverrideSequenceQueryPacket::writePacket);
	}

	public void sendScheduleList(Schedule[] scheduleList) throws IOException
	{
		// The lambdas capture their arguments, and nothing is written until sendPacket runs them
		// under the lock.
		sendPacket((o, v) -> SchedulerInformationPacket.writePacket(o, v, scheduleList));
	}

	public void refuseSchedule(String explanation, SchedulerPacket schedulePacket) throws IOException
	{
		sendPacket((o, v) -> SchedulerInvalidSchedulePacket.writePacket(o, v, explanation, schedulePacket));
	}

	public void confirm(SchedulerPacket schedulePacket) throws IOException
	{
		// The packet goes back unchanged, producing the same bytes as send.
		sendPacket(schedulePacket::write);
	}

	public void send(SchedulerPacket schedulePacket) throws IOException
	{
		sendPacket(schedulePacket::write);
	}

	public void send(Schedule schedule) throws IOException
	{
		// Schedule.write emits the schedule's own type byte and body. For a recurrent schedule,
		// that is type 2.
		sendPacket(schedule::write);
	}

	public void setDefaultSequence(String title) throws IOException
	{
		// The default sequence is sent as a SchedulerSequencePacket, with type byte 8.
		sendPacket((o, v) -> SchedulerSequencePacket.writePacket(o, v, title));
	}

	public void cancelSchedule(Schedule schedule) throws IOException
	{
		sendPacket((o, v) -> SchedulerCancellationPacket.writePacket(o, v, schedule));
	}

	public void setSignOn(boolean signOn) throws IOException
	{
		// true is sent as the byte 1 and false as 0, inside a type 13 packet.
		sendPacket((o, v) -> SchedulerSignShutdownPacket.writePacket(o, v, signOn));
	}

	public void setOverrideSequence(String sequence) throws IOException
	{
		sendPacket((o, v) -> SchedulerOverrideSequencePacket.writePacket(o, v, sequence));
	}

	public void requestDisplayNotification(boolean request, boolean frequentRequests) throws IOException
	{
		sendPacket((o, v) -> SchedulerDisplayNotificationRequestPacket.writePacket(o, v, request, frequentRequests));
	}

	public void displayNotification(int priority, int displayDuration, String messageText) throws IOException
	{
		sendPacket((o, v) -> SchedulerDisplayNotificationPacket.writePacket(o, v, priority, displayDuration, messageText));
	}

	public String toString()
	{
		return "SchedulerProtocol";
	}
}
