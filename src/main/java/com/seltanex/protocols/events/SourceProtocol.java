package com.seltanex.protocols.events;

import com.seltanex.info.Log;
import com.seltanex.net.Reconnector;
import com.seltanex.protocols.SolartechProtocol;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Source protocol on top of SolartechProtocol: a client learns which event and data sources the
 * unit's source daemon has, subscribes to them and receives their events and data. Each
 * request writes one packet; each packet read goes to every listener.
 */
public class SourceProtocol extends SolartechProtocol
{
	private static final String LOG_ID = "SourceProtocol";

	/**
	 * Stored as MAXIMUM_PROTOCOL_VERSION by both constructors.
	 */
	private final static int VERSION = 1;

	/**
	 * A handler may add or remove listeners while a packet is handed out.
	 */
	protected final CopyOnWriteArrayList<EventsPacketHandler> listeners = new CopyOnWriteArrayList<>();

	/**
	 * For subclasses that carry packets over another session. No secret and no reconnector are
	 * passed, and both flags are false.
	 */
	protected SourceProtocol()
	{
		super(null, null, false, false);
		this.MAXIMUM_PROTOCOL_VERSION = VERSION;
	}

	public SourceProtocol(Reconnector cm, byte[] secret, boolean isServer, boolean canRestart, boolean waitForConnect)
	{
		super(secret, cm, canRestart, waitForConnect);
		// Set after super returns. The protected constructor leaves isServer as the superclass
		// sets it.
		this.isServer = isServer;
		this.MAXIMUM_PROTOCOL_VERSION = VERSION;
	}

	@Override
	public void readPacket() throws IOException
	{
		// The type byte picks the class, and that class's constructor reads the rest of the body.
		// The packet then goes to every listener on this same thread, before the next packet is
		// read.
		dispatchPacket(readPacket(in.readUnsignedByte()));
	}

	private EventsPacket readPacket(int type) throws IOException
	{
		// Each case must match the type byte its class's write emits. Two classes with the same
		// constant would not compile as duplicate case labels.
		switch(type)
		{
			case EventsEventSourceNotificationRequestPacket.PACKET_TYPE: return new EventsEventSourceNotificationRequestPacket(in);
			case EventsEventDescriptionPacket.PACKET_TYPE: return new EventsEventDescriptionPacket(in);
			case EventsDataSourceNotificationRequestPacket.PACKET_TYPE: return new EventsDataSourceNotificationRequestPacket(in);
			case EventsTextSourceInformationPacket.PACKET_TYPE: return new EventsTextSourceInformationPacket(in);
			case EventsGraphicsSourceInformationPacket.PACKET_TYPE: return new EventsGraphicsSourceInformationPacket(in);
			case EventsSourceUnavailablePacket.PACKET_TYPE: return new EventsSourceUnavailablePacket(in);
			case EventsFilterPacket.PACKET_TYPE: return new EventsFilterPacket(in);
			case EventsFilterCancellationPacket.PACKET_TYPE: return new EventsFilterCancellationPacket(in);
			case EventsEventPacket.PACKET_TYPE: return new EventsEventPacket(in);
			case EventsDataSourceSubscriptionPacket.PACKET_TYPE: return new EventsDataSourceSubscriptionPacket(in);
			case EventsSubscriptionSuccessPacket.PACKET_TYPE: return new EventsSubscriptionSuccessPacket(in);
			case EventsSubscriptionCancellationPacket.PACKET_TYPE: return new EventsSubscriptionCancellationPacket(in);
			case EventsInvalidArgumentPacket.PACKET_TYPE: return new EventsInvalidArgumentPacket(in);
			case EventsDataRequestPacket.PACKET_TYPE: return new EventsDataRequestPacket(in);
			case EventsTextDataPacket.PACKET_TYPE: return new EventsTextDataPacket(in);
			case EventsGraphicsDataPacket.PACKET_TYPE: return new EventsGraphicsDataPacket(in);
			case EventsArgumentPacket.PACKET_TYPE: return new EventsArgumentPacket(in);
			case EventsSourceConnectionRequestPacket.PACKET_TYPE: return new EventsSourceConnectionRequestPacket(in);
			case EventsDisplayDriverDescriptionPacket.PACKET_TYPE: return new EventsDisplayDriverDescriptionPacket(in);
			case EventsDataSourceDescriptionPacket.PACKET_TYPE: return new EventsDataSourceDescriptionPacket(in);
			// An unknown type leaves its body unread, so the stream cannot go on.
			default: throw new IOException("Unsupported packet! (type " + type + ")");
		}
	}

	/**
	 * An exception of one handler is logged, and the other handlers still get the packet.
	 */
	public void dispatchPacket(EventsPacket packet)
	{
		// This iterates a snapshot. A listener added during dispatch misses this packet, and one
		// removed during dispatch may still get it.
		for(EventsPacketHandler l : listeners)
		{
			try
			{
				packet.runHandler(l);
			}
			catch(RuntimeException ex)
			{
				Log.warn(LOG_ID, ex);
			}
		}
	}

	public void addListener(EventsPacketHandler handler)
	{
		// Keeps one entry per handler, so a handler added twice still gets each packet once.
		listeners.addIfAbsent(handler);
	}

	public void removeListener(EventsPacketHandler handler)
	{
		listeners.remove(handler);
	}

	@Override
	public void connectionOpened()
	{
		// No per-listener catch here: an exception skips the listeners after it.
		for(EventsPacketHandler l : listeners)
			l.connectionOpened();
	}

	@Override
	public void connectionClosed()
	{
		for(EventsPacketHandler l : listeners)
			l.connectionClosed();
	}

	// Packet sending functions.

	public synchronized void send(EventsPacket p) throws IOException
	{
		// synchronized keeps concurrent packets from interleaving on out. Waiting first settles
		// protocolVersion before any body is written.
		waitForVersionNegotiation();
		p.write(out, protocolVersion);
		// Each packet is flushed before send returns.
		out.flush();
	}

	public void eventSourceNotificationRequest() throws IOException
	{
		send(new EventsEventSourceNotificationRequestPacket());
	}

	public void dataSourceNotificationRequest() throws IOException
	{
		send(new EventsDataSourceNotificationRequestPacket());
	}

	/**
	 * An event whenever the value has moved by more than threshold, and at least every period
	 * seconds.
	 */
	public void subscribeEvent(String sourceID, int threshold, int period) throws IOException
	{
		// Threshold and period are sent as given; no value is treated specially here.
		send(new EventsFilterPacket(sourceID, threshold, period));
	}

	/**
	 * Every event of the source, from a daemon of protocol version 0.
	 */
	public void filterEvent(String sourceID) throws IOException
	{
		// The same packet type as a subscription, with the flag 0 and zeros for threshold and
		// period.
		send(new EventsFilterPacket(sourceID));
	}

	public void requestData(String sourceID) throws IOException
	{
		send(new EventsDataRequestPacket(sourceID));
	}

	/**
	 * Subscribes to the data of the first count sources, each with its argument, for a board of
	 * the given size and depth.
	 */
	public void subscribeData(int displayDriver, int width, int height, int bitsPerPixel, int bitsPerColour, int count,
			String[] sourceIDs, String[] arguments, int[] subscriptionIDs) throws IOException
	{
		// Only the first count entries are copied. A count above an array's length pads with null
		// or 0, and a null id or argument makes writeUTF throw NullPointerException. A negative
		// count throws NegativeArraySizeException.
		send(new EventsDataSourceSubscriptionPacket(displayDriver, width, height, bitsPerPixel, bitsPerColour,
				Arrays.copyOf(sourceIDs, count), Arrays.copyOf(arguments, count), Arrays.copyOf(subscriptionIDs, count), null));
	}

	public void cancelSubscription(int subscriptionID) throws IOException
	{
		// replyTo is never sent, so a null handler is enough for a remote daemon.
		send(new EventsSubscriptionCancellationPacket(null, subscriptionID));
	}

	// The daemon's replies.

	public void subscriptionSuccess(String sourceID, String argument, int subscriptionID) throws IOException
	{
		// One confirmation per accepted entry of a data subscription. The id given here is the one
		// later data and cancellations use.
		send(new EventsSubscriptionSuccessPacket(sourceID, argument, subscriptionID));
	}

	public void sendTextData(String sourceID, String data) throws IOException
	{
		send(new EventsTextDataPacket(sourceID, data));
	}

	public String toString()
	{
		return "SourceProtocol";
	}
}
