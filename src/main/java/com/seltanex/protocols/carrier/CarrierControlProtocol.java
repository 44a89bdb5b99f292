/*
 * Runs the control channel (channel 0) of a CarrierProtocol. The constructor takes channel 0's
 * streams from the carrier, and run() decodes each packet class from its ID byte through a table
 * built by reflection, then hands the packet to every listener. registerChannel() opens a channel,
 * sends CarrierConnectToUnit and blocks until the reader thread passes a matching reply through
 * the built-in RegistrationReplies listener. The two threads share that reply through fields
 * guarded by this object's monitor, and a separate lock lets only one registration wait at a time.
 */
package com.seltanex.protocols.carrier;

import com.google.gson.Gson;
import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.util.FileUtils;
import com.seltanex.util.WaitLock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The control channel (channel 0) of a carrier. Each packet is its ID byte, its fields as JSON
 * (FileUtils long UTF) and, for packets that need one, a 32-bit length and the binary blob.
 */
public class CarrierControlProtocol extends Thread
{
	private static final String LOG_ID = "CARRIER_CONTROL";
	/**
	 * The timeout given to WaitLock.waitUntilFinished in join(); if the reply is still null after
	 * the wait, the registration fails with "was not joined".
	 */
	private static final long REGISTRATION_TIMEOUT = 60000;

	/**
	 * Each class listed here needs a public static int ID field, and run() rejects any ID that no
	 * listed class has.
	 */
	private static final Class<?>[] PACKETS = {
		CarrierConnectToUnit.class, CarrierNoSuchUnit.class, MsgElectLeader.class, MsgPing.class,
		MsgAcceptNomination.class, MsgImTheLeader.class, MsgRequestOrganizationAssignments.class,
		MsgOrganizationAssignments.class, MsgServerIsDown.class, MsgImLeavingTheServerPool.class,
		MsgGoAheadAndLeave.class, MsgConnectedToUnit.class, CarrierRegistrationSucceeded.class,
		CarrierDeregisterChannel.class, MsgNewOrganization.class, MsgUserAccountChanged.class,
		MsgUnitChanged.class, MsgChangedNotifications.class, MsgMessageChanged.class, MsgUnitStatus.class,
		MsgRequestRebalancing.class, MsgFontChanged.class, MsgLogDebugInfo.class, MsgGetDebugLogs.class,
		MsgDebugLog.class, MsgLibraryChanged.class, MsgArrowBoardChanged.class, CarrierChannelInUse.class,
		MsgAuthenticate.class, MsgUnitQuery.class, MsgQueryLibrary.class, MsgGetMessage.class,
		MsgSetMessage.class, MsgSetPattern.class, MsgSetStatusMessage.class, MsgDebug.class,
		MsgSetTermsAndConditions.class, MsgRevisionNotes.class, MsgGetMobileNotifications.class,
		MsgSetMobileNotifications.class, MsgValidateApiKey.class, MsgReconnectRequested.class,
		MsgSetFlashingBeacons.class, MsgCancelUnitQuery.class,
	};
	private static final HashMap<Integer, Class<?>> TYPES = new HashMap<Integer, Class<?>>();

	static {
		for (Class<?> c : PACKETS) {
			try {
				// Reads the static ID constant; a listed class without one makes the whole class
				// fail to initialize, and a repeated ID silently maps to the later class in
				// PACKETS.
				TYPES.put(c.getField("ID").getInt(null), c);
			} catch (ReflectiveOperationException ex) {
				throw new ExceptionInInitializerError(ex);
			}
		}
	}

	private final CarrierProtocol carrier;
	private final DataInputStream in;
	private final DataOutputStream out;
	/**
	 * Copy-on-write lets run() iterate while other threads add listeners.
	 */
	private final List<CarrierControlPacketHandler> listeners = new CopyOnWriteArrayList<CarrierControlPacketHandler>();
	private final Gson gson = new Gson();
	private final String side;
	private volatile boolean debug = false;
	/**
	 * Lets registerChannel run one registration at a time, so only one CarrierConnectToUnit awaits
	 * its reply.
	 */
	private final Object registering = new Object();
	/**
	 * These three fields pass the reply from the reader thread to the waiting join() and are only
	 * touched under synchronized(this).
	 */
	private int pendingChannel = -1;
	private CarrierControlPacket registrationReply;
	private WaitLock registration;

	public CarrierControlProtocol(CarrierProtocol carrier, boolean serverSide)
	{
		this.carrier = carrier;
		side = serverSide ? "server" : "client";
		// Besides returning channel 0, this records this protocol in the carrier, which
		// deregisterChannel needs in order to tell the peer.
		Connection c = carrier.setControlChannel(this);
		in = new DataInputStream(c.getInputStream());
		out = new DataOutputStream(c.getOutputStream());
		setName("CarrierControl");
		// Added before run() can start, so registration replies reach join() through the same
		// dispatch as every other packet.
		listeners.add(new RegistrationReplies());
	}

	public void addListener(CarrierControlPacketHandler h)
	{
		listeners.add(h);
	}

	public void setDebug(boolean on)
	{
		debug = on;
	}

	public void send(CarrierControlPacket p) throws IOException
	{
		String json = gson.toJson(p);
		if (debug) Log.info(LOG_ID, "%s sends %d %s", side, p.getID(), json);
		// Holding out keeps the ID, JSON and blob of one packet together when several threads
		// send.
		synchronized (out) {
			out.writeByte(p.getID());
			FileUtils.writeLongUTF(out, json);
			if (p.needBinaryBlob()) {
				byte[] blob = p.getBinaryBlob();
				// A null blob goes out as length 0, so the reader gets an empty array rather than
				// null.
				if (blob == null)
					blob = new byte[0];
				out.writeInt(blob.length);
				out.write(blob);
			}
			out.flush();
		}
	}

	public void flush() throws IOException
	{
		synchronized (out) {
			out.flush();
		}
	}

	@Override
	public void run()
	{
		try {
			while (true) {
				// An EOF here, between packets, ends the loop as a normal close.
				int id = in.readUnsignedByte();
				String json = FileUtils.readLongUTF(in);
				Class<?> type = TYPES.get(id);
				if (type == null)
					throw new IOException("Unknown carrier control packet " + id);
				CarrierControlPacket p = (CarrierControlPacket) gson.fromJson(json, type);
				if (p.needBinaryBlob()) {
					byte[] blob = new byte[in.readInt()];
					in.readFully(blob);
					p.readBinaryBlob(blob);
				}
				if (debug) Log.info(LOG_ID, "%s got %d %s", side, id, json);
				// The carrier closes its end before the listeners run, with notifyPeer false so
				// the close is not echoed back to the side that sent it.
				if (p instanceof CarrierDeregisterChannel)
					carrier.deregisterChannel(((CarrierDeregisterChannel) p).channel, false);
				for (CarrierControlPacketHandler h : listeners) {
					// A failing handler is logged and the remaining handlers still get the packet;
					// only stream errors stop the reader.
					try {
						p.invoke(h);
					} catch (Exception ex) {
						Log.error(LOG_ID, ex);
					}
				}
			}
		} catch (EOFException ex) {
			Log.info(LOG_ID, "%s control channel closed", side);
		} catch (IOException ex) {
			Log.warn(LOG_ID, ex);
		}
	}

	/** Logs where the reading thread is, to see what it waits for. */
	public void dumpInputStack()
	{
		StringBuilder b = new StringBuilder();
		// getStackTrace() on this thread object gives the reader thread's stack, not the caller's.
		for (StackTraceElement e : getStackTrace())
			b.append("\n    ").append(e);
		Log.info(LOG_ID, "%s control reader (%s):%s", side, getState(), b);
	}

	public void dispose()
	{
		carrier.dispose();
	}

	/**
	 * Opens a new channel with the session of p and asks the other side to join it to the unit
	 * (a null unit joins the server's own SolarNet session). Returns the channel once the other
	 * side has joined it.
	 */
	public int registerChannel(SecureProtocol p, String unitID) throws IOException
	{
		synchronized (registering) {
			return join(p, unitID);
		}
	}

	private int join(SecureProtocol p, String unitID) throws IOException
	{
		// The carrier hands out odd numbers on the originator and even ones on the other side, so
		// both sides can open channels without colliding.
		int channel = carrier.allocateChannel();
		if (!carrier.registerChannel(p, channel))
			throw new IOException("Channel " + channel + " is in use");
		CarrierConnectToUnit m = new CarrierConnectToUnit();
		m.unitID = unitID;
		m.channelID = channel;
		WaitLock lock = new WaitLock();
		// Set before send() so that a reply arriving at once already finds a registration waiting.
		synchronized (this) {
			pendingChannel = channel;
			registrationReply = null;
			registration = lock;
		}
		send(m);
		lock.waitUntilFinished(REGISTRATION_TIMEOUT);
		CarrierControlPacket reply;
		synchronized (this) {
			reply = registrationReply;
			// Clearing registration makes a reply that arrives after the timeout get ignored.
			registration = null;
		}
		if (!(reply instanceof CarrierRegistrationSucceeded)) {
			// Only the local end is removed; notifyPeer is false.
			carrier.deregisterChannel(channel, false);
			throw new IOException(reply instanceof CarrierNoSuchUnit ? "No such unit: " + unitID : "Channel " + channel + " was not joined");
		}
		return channel;
	}

	private synchronized void registrationReply(int channel, CarrierControlPacket reply)
	{
		// A reply must name the pending channel, e.g. with 5 pending a success for 7 is ignored;
		// CarrierNoSuchUnit carries no channel, so it comes as -1 and answers whatever
		// registration is waiting.
		if (registration != null && (channel == pendingChannel || channel == -1)) {
			registrationReply = reply;
			// Wakes join(); nulling registration keeps a second reply from overwriting the first.
			registration.finish();
			registration = null;
		}
	}

	private final class RegistrationReplies extends CarrierControlPacketHandler
	{
		@Override
		public void registrationSucceeded(CarrierRegistrationSucceeded msg)
		{
			registrationReply(msg.channelID, msg);
		}

		@Override
		public void noSuchUnit(CarrierNoSuchUnit msg)
		{
			registrationReply(-1, msg);
		}

		@Override
		public void channelInUse(CarrierChannelInUse msg)
		{
			registrationReply(msg.channel, msg);
		}
	}
}
