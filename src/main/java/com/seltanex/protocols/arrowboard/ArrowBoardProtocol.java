package com.seltanex.protocols.arrowboard;

import com.google.gson.Gson;
import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.solarnet.ConnectionLog;
import com.seltanex.util.FileUtils;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads and writes arrow board messages as a type byte followed by a long UTF JSON body, sent
 * inside packet type 6 of the secure protocol.
 */
public class ArrowBoardProtocol {
	Connection connection;
	/**
	 * When true, an exception thrown by one listener is logged and the remaining listeners still
	 * run.
	 */
	public boolean ignoreNonIOErrorsInHandlers = true;
	
	protected ArrayList<ArrowBoardPacketHandler> listeners = new ArrayList<ArrowBoardPacketHandler>();

	private final SecureProtocol protocol;
	private ConnectionLog connectionLog = null;
	private DataInputStream in;
	private final Gson gson;
	private static final String LOG_ID = "AB_PROTOCOL";
	
	public boolean isConnected() {
		return !connection.isClosed();
	}

	public ArrowBoardProtocol(SecureProtocol secureProtocol) {
		protocol = secureProtocol;
		ignoreNonIOErrorsInHandlers = true;
		gson = new Gson();
	}
	
	/**
	 * Duplicates are ignored, so a handler added twice is still called once per packet.
	 */
	public synchronized void addListener(ArrowBoardPacketHandler l) {
		synchronized (listeners) {
			if (!listeners.contains(l)) {
				listeners.add(l);
			}
		}
	}
	
	public synchronized void removeListener(ArrowBoardPacketHandler l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}
	
	public void send(ArrowBoardPacket p) throws IOException {
		// Holding sendLock keeps the start, body and finish of one packet from interleaving with
		// other senders on the same secure protocol.
		synchronized (protocol.sendLock) {
			protocol.startPacket(6);
			// Only the low eight bits of the ID are written, so IDs must stay within 0 to 255.
			protocol.out.write(p.getID());
			FileUtils.writeLongUTF(protocol.out, gson.toJson(p));
			protocol.finishPacket(6);
		}
	}

	private void invoke(ArrowBoardPacket p) {
		// A copy of the list is taken under the listeners lock, so listeners may be added or removed
		// while a packet is dispatched.
		final ArrayList<ArrowBoardPacketHandler> snapshot;
		synchronized (listeners) {
			snapshot = new ArrayList<ArrowBoardPacketHandler>(listeners);
		}
		for (ArrowBoardPacketHandler l : snapshot) {
			if (ignoreNonIOErrorsInHandlers) {
				try {
					p.invoke(l);
				} catch (Exception ex) {
					Log.error(LOG_ID, ex);
				}
			} else {
				// Here a handler exception stops dispatch to later listeners and propagates out of
				// readPacket.
				p.invoke(l);
			}
		}
	}
	
	/**
	 * Blocks for one whole packet from the stream set by setInput, which must be called first.
	 */
	public void readPacket() throws IOException {
		final int id = in.read();
		// A negative read means the stream ended before a type byte, reported as EOFException.
		if (id < 0)
		{
			throw new EOFException();
		}
		
		final int packet_id = id & 0xff;
		
		// The body is always consumed, even for unknown types, so the stream stays aligned on the
		// next packet.
		final String json = FileUtils.readLongUTF(in);
		logReadPacket("packet "+packet_id);
		switch (packet_id) {
		case MsgPattern.ID:
			invoke(gson.fromJson(json, MsgPattern.class));
			break;
		case MsgIntensityControl.ID:
			invoke(gson.fromJson(json, MsgIntensityControl.class));
			break;
		case MsgArrowBoardError.ID:
			invoke(gson.fromJson(json, MsgArrowBoardError.class));
			break;
		// Unknown types are logged and dropped rather than ending the connection.
		default:
			Log.error(LOG_ID, "Received an unrecognized packet type: %x", packet_id);
			break;
		}
	}

	/**
	 * Set a connectionlog to receive log entries for this connection.
	 * Set to null to remove the existing.
	 */
	public final void setConnectionLog(ConnectionLog log) {
		connectionLog = log;
	}

	/**
	 * Used for logging to the ConnectionLog, if set. If not, the log command is a no-op.
	 */
	protected final void log(String string, Object... args) {
		if (connectionLog != null) {
			connectionLog.log(string, args);
		}
	}
	
	protected final void logReadPacket(String desc) {
		if (connectionLog != null) {
			connectionLog.readPacket(desc);
		}
	}

	/**
	 * So that we can set and reset the input stream.
	 */
	public void setInput(DataInputStream in, int protocolVersion) {
		this.in = in;
	}
}
