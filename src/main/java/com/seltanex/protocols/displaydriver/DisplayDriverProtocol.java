/*
 * Runs the display-driver link over a SolartechProtocol connection. readPacket reads a type byte,
 * builds the matching packet from the stream, and hands it to each registered PacketHandler. Each
 * send method waits for version negotiation, so the packet is written with the agreed
 * protocolVersion, then writes one packet and flushes it while holding a shared lock. Listeners
 * are kept in a Vector, are told when the connection closes, and each one gets a reference back to
 * this protocol when it is added. An optional ConnectionLog records packets as they are read.
 */
package com.seltanex.protocols.displaydriver;

import com.seltanex.formats.Sequence;
import com.seltanex.net.Connection;
import com.seltanex.net.Reconnector;
import com.seltanex.protocols.SolartechProtocol;
import com.seltanex.solarnet.ConnectionLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class DisplayDriverProtocol extends SolartechProtocol {
	/**
	 * Dispatch and close iterate over an array copy of this list, so a handler may add or remove
	 * listeners while being called.
	 */
	protected List<PacketHandler> listeners = new Vector<PacketHandler>();
	/**
	 * Held while a packet is written and flushed, so bytes from concurrent senders never
	 * interleave on the shared output stream.
	 */
	private final Object sendLock = new Object();
	/**
	 * Null means no logging; every use checks for null first.
	 */
	private ConnectionLog connectionLog = null;

	/** Create a protocol connected to the display driver. */
	public DisplayDriverProtocol(Reconnector reconnector, byte[] security,
								 Connection conn, boolean server,
								 boolean enableReconnecting,
								 PacketHandler packetHandler)
			throws IOException
	{
		super(security, reconnector, enableReconnecting, false);
		// Assigned after super() returns, so the superclass constructor cannot see the value 3.
		MAXIMUM_PROTOCOL_VERSION=3;
		isServer = server;
		this.connection = conn;
		in  = new DataInputStream(new BufferedInputStream(conn.getInputStream(), 4096));
		// Output is buffered, so bytes reach the connection only when flushed, which is why every
		// send flushes before releasing the lock.
		out = new DataOutputStream(new BufferedOutputStream(conn.getOutputStream(), 4096));
		// A null handler is allowed; listeners can be added later through addListener.
		if (packetHandler != null)
			addListener(packetHandler);
	}

	/** Create a protocol that will eventually be connected to the display driver. */
	public DisplayDriverProtocol(Reconnector reconnector, byte[] security,
								 boolean server, boolean enableReconnecting,
								 PacketHandler packetHandler)
	{
		super(security, reconnector, enableReconnecting, true);
		MAXIMUM_PROTOCOL_VERSION=3;
		isServer = server;
		if (packetHandler != null)
			addListener(packetHandler);
	}

	/** create a dummy protocol that can be used for subclassing */
	protected DisplayDriverProtocol()
	{
		// No security data, reconnector or streams; subclasses supply input themselves, for
		// example through setInput in the embedded variant.
		super(null,null,false,false);
		isServer = false;
		protocolVersion = -1;
		MAXIMUM_PROTOCOL_VERSION=3;

	}


	@Override
	public void readPacket() throws IOException {
		// The switch has only a default branch, so every protocolVersion, including the -1 of the
		// dummy constructor, reads the same packet layout.
		switch(protocolVersion) {
		default:
			// The unsigned type byte selects the packet class, and that class's stream constructor
			// reads the rest; for example, type 3 builds a CapabilitiesPacket, which reads eight
			// more bytes.
			int type = in.readUnsignedByte();
			switch (type) {
			case 0 : dispatchPacket(new SequencePacket(in)); break;
			case 1 : dispatchPacket(new SequenceQueryPacket(in)); break;
			case CapabilitiesQueryPacket.PACKET_TYPE: dispatchPacket(new CapabilitiesQueryPacket(in)); break;
			case CapabilitiesPacket.PACKET_TYPE : dispatchPacket(new CapabilitiesPacket(in)); break;
			case DisplayIntensityPacket.PACKET_TYPE: dispatchPacket(new DisplayIntensityPacket(in)); break;
			case DisplayIntensityQueryPacket.PACKET_TYPE: dispatchPacket(new DisplayIntensityQueryPacket(in)); break;
			case 6 : dispatchPacket(new SignShutdownPacket(in)); break;
			case EverythingWorkingPerfectlyPacket.PACKET_TYPE: dispatchPacket(new EverythingWorkingPerfectlyPacket(in)); break;
			case 8 : dispatchPacket(new SignStatusPacket(in)); break;
			case 9 : dispatchPacket(new SetTestModePacket(in)); break;
			case 10: dispatchPacket(new TestModulePacket(in)); break;
			case 11: dispatchPacket(new PixelFailureReportRequestPacket(in)); break;
			case 12: dispatchPacket(new PixelFailureReportPacket(in)); break;
			// An unknown type leaves its payload unread, because its length is unknown, and the
			// IOException ends the read.
			default: {
				throw new IOException("Unsupported packet!");
			}
			}
		}
	}

	public void dispatchPacket(DisplayDriverPacket packet) {
		// Logs the class name and toString before any handler runs, for example
		// "...CapabilitiesPacket: {96, 16, 50, 8, 1}".
		if(connectionLog!=null) connectionLog.readPacket(packet.getClass().getName()+": "+packet.toString());
		// Iterates over a snapshot, so adding or removing a listener during dispatch does not
		// disturb the loop.
		for (PacketHandler h : listeners.toArray(new PacketHandler[0])) {
			// Handlers run in the order they were registered on the reading thread; a runtime
			// exception from one handler skips the handlers after it.
			packet.runHandler(h);
		}
	}

	@Override
	public void connectionOpened() {}

	@Override
	public void connectionClosed() {
		// Each listener is notified of the close, while connectionOpened above does nothing.
		for (PacketHandler h : listeners.toArray(new PacketHandler[0])) {
			h.displayDriverConnectionClosed();
		}
	}

	/**
	 * The Vector allows duplicates, so adding a handler twice makes it receive every packet twice.
	 * setProtocolHandler lets the handler reply through this protocol.
	 */
	public synchronized void addListener(PacketHandler handler) {
		listeners.add(handler);
		handler.setProtocolHandler(this);
	}

	public synchronized void removeListener(PacketHandler handler) {
		// Vector.remove drops only the first occurrence of a handler added more than once.
		listeners.remove(handler);
	}

	/**
	 * Like the other send methods this one flushes, so the packet is sent at once.
	 */
	public void send(DisplayDriverPacket p) throws IOException {
		// Blocks until version negotiation ends and only then takes sendLock, so a waiting sender
		// does not hold up other senders.
		waitForVersionNegotiation();
		synchronized(sendLock) {
			p.write(out, protocolVersion);
			out.flush();
		}
	}

	public void sendDisplayIntensity(int intensity) throws IOException {
		waitForVersionNegotiation();
		synchronized(sendLock) {
			// The static writer emits the bytes directly, without allocating a packet object.
			DisplayIntensityPacket.writePacket(this.out,protocolVersion,intensity);
			this.out.flush();
		}
	}

	public void queryDisplayIntensity() throws IOException {
		waitForVersionNegotiation();
		synchronized(sendLock) {
			(new DisplayIntensityQueryPacket()).write(this.out,protocolVersion);
			this.out.flush();
		}
	}

	public void sendSequence(Sequence sequence) throws IOException {
		// Rejects null before waiting or locking, so a bad call fails at once.
		if(sequence==null) throw new IllegalArgumentException("It is illegal to call sendSequence() with a null sequence");
		waitForVersionNegotiation();
		synchronized(sendLock) {
			SequencePacket.writePacket(this.out,protocolVersion,sequence);
			this.out.flush();
		}
	}

	public void querySequence() throws IOException {
		waitForVersionNegotiation();
		synchronized(sendLock) {
			(new SequenceQueryPacket()).write(this.out,protocolVersion);
			this.out.flush();
		}
	}

	public void queryCapabilities() throws IOException {
		waitForVersionNegotiation();
		synchronized(sendLock) {
			(new CapabilitiesQueryPacket()).write(this.out,protocolVersion);
			this.out.flush();
		}
	}

	public void sendCapabilities(int width,int height,int frameDelay,int bpp,int bpc) throws IOException {
		waitForVersionNegotiation();
		synchronized(sendLock) {
			// The arguments are passed in the same order as the packet's fields: width, height,
			// frame delay, bits per pixel, bits per colour.
			CapabilitiesPacket.writePacket(this.out,protocolVersion,width,height,frameDelay,bpp,bpc);
			this.out.flush();
		}
	}

	public void everythingWorkingPerfectly() throws IOException {
		waitForVersionNegotiation();
		synchronized(sendLock) {
			EverythingWorkingPerfectlyPacket.writePacket(this.out,protocolVersion);
			this.out.flush();
		}
	}
	public void sendSignStatus(int status) throws IOException {
		waitForVersionNegotiation();
		synchronized(sendLock) {
			SignStatusPacket.writePacket(this.out,protocolVersion,status);
			this.out.flush();
		}
	}
	public void setTestMode(boolean on) throws IOException {
		waitForVersionNegotiation();
		synchronized(sendLock) {
			SetTestModePacket.writePacket(this.out,protocolVersion,on);
			this.out.flush();
		}
	}
	public void testModule(int row, int column, int pattern) throws IOException {
		waitForVersionNegotiation();
		synchronized(sendLock) {
			TestModulePacket.writePacket(this.out,protocolVersion,row,column,pattern);
			this.out.flush();
		}
	}
	public void requestPixelFailureReport(boolean initiateTest) throws IOException {
		waitForVersionNegotiation();
		synchronized(sendLock) {
			PixelFailureReportRequestPacket.writePacket(this.out,protocolVersion,initiateTest);
			this.out.flush();
		}
	}
	public void sendPixelFailureReport(boolean initiatedTest,PixelFailureReportPacket.Report[] reports,PixelFailureReportPacket.Rectangle[] rectangles) throws IOException {
		waitForVersionNegotiation();
		synchronized(sendLock) {
			// Both arrays are handed as given to the packet's static writer.
			PixelFailureReportPacket.writePacket(this.out,protocolVersion,initiatedTest,reports,rectangles);
			this.out.flush();
		}
	}

	/** Sets the log to save information about packets in and out. */
	public final void setConnectionLog(ConnectionLog log) {
		// May be called at any time; null turns logging off.
		connectionLog = log;
	}

	/** Add an entry to the connection log with the given format and args. */
	protected final void log(String format, Object... args) {
		// Formatting and storage are left to the ConnectionLog.
		if (connectionLog != null)
			connectionLog.log(format, args);
	}


	/** Convenience method for adding a packet read to a connection log. */
	protected final void logReadPacket(String desc) {
		if (connectionLog != null)
			connectionLog.readPacket(desc);
	}

	@Override
	public String toString() {
		return "DisplayDriverProtocol";
	}
	
}
