package com.seltanex.protocols.carrier;

import com.google.gson.Gson;
import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.solarnet.messages.MsgLoginResponse;
import com.seltanex.util.DataConsumer;
import com.seltanex.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Many channels over one connection, each packet framed by LowLevelCarrierPacket. Channel 0 is
 * the control channel (CarrierControlProtocol); the others carry a SecureProtocol session or the
 * raw data of a DataConsumer. The originator numbers the channels it opens odd, the other side
 * even.
 * <p>
 * Before the carrier starts, a client logs in with authenticate(): it sends organization, user,
 * password and its version as UTF strings; the server answers with a MsgLoginResponse in JSON.
 */
public class CarrierProtocol extends Thread
{
	private static final String LOG_ID = "CARRIER";
	private static final Gson gson = new Gson();

	private final DisconnectListener disconnectListener;
	/**
	 * This is guarded by locking itself. Channel 0 is always in it, even after dispose().
	 */
	private final HashMap<Integer, DataConsumer> channels = new HashMap<Integer, DataConsumer>();
	private final Channel control = new Channel(0);
	private final Object sendLock = new Object();
	private CarrierControlProtocol controlChannel;
	private Connection connection;
	private InputStream in;
	private OutputStream out;
	private volatile boolean connected = false;
	/**
	 * The originator uses 1, 3, 5 and so on, and the other side 2, 4, 6, so the two sides never
	 * pick the same number.
	 */
	private int nextChannel = 1;
	private String loggingTag = "";
	private volatile boolean debug = false;

	public CarrierProtocol()
	{
		this(null);
	}

	/** The listener hears when the carrier's connection closes (with a null protocol). */
	public CarrierProtocol(DisconnectListener listener)
	{
		disconnectListener = listener;
		channels.put(0, control);
		setName("Carrier");
	}

	public MsgLoginResponse authenticate(String organization, String username, String password, String clientVersion, InputStream in, OutputStream out) throws IOException
	{
		DataOutputStream d = new DataOutputStream(out);
		d.writeUTF(organization);
		d.writeUTF(username);
		d.writeUTF(password);
		d.writeUTF(clientVersion);
		d.flush();
		// The response is read straight from the stream, before the carrier thread reads from it.
		return gson.fromJson(FileUtils.readLongUTF(in), MsgLoginResponse.class);
	}

	/** Server side of authenticate(): organization, user, password and client version. */
	public static String[] readLogin(InputStream in) throws IOException
	{
		DataInputStream d = new DataInputStream(in);
		return new String[] { d.readUTF(), d.readUTF(), d.readUTF(), d.readUTF() };
	}

	public static void sendLoginResponse(OutputStream out, MsgLoginResponse response) throws IOException
	{
		FileUtils.writeLongUTF(out, gson.toJson(response));
		out.flush();
	}

	public void setLoggingTag(String tag)
	{
		loggingTag = tag;
	}

	public void setDebug(boolean on)
	{
		debug = on;
	}

	public void connect(ConnectionManagerConnection c)
	{
		connect(c, true);
	}

	public synchronized void connect(Connection c, boolean originator)
	{
		connection = c;
		in = c.getInputStream();
		// Output is buffered, and send() flushes once per message.
		out = new BufferedOutputStream(c.getOutputStream());
		nextChannel = originator ? 1 : 2;
		connected = true;
	}

	public boolean connected()
	{
		return connected;
	}

	public CarrierControlProtocol getControlChannel()
	{
		return controlChannel;
	}

	/** Called by the control protocol: it reads and writes channel 0. */
	Connection setControlChannel(CarrierControlProtocol p)
	{
		controlChannel = p;
		return control;
	}

	/** A channel number this side has not used yet. */
	synchronized int allocateChannel()
	{
		int c = nextChannel;
		// The step of 2 keeps each side's numbers odd or even.
		nextChannel += 2;
		return c;
	}

	/** Runs the session of p on the channel; false if the channel is taken. */
	public boolean registerChannel(SecureProtocol p, int channel)
	{
		Channel c = new Channel(channel);
		if (!registerChannel(c, channel))
			return false;
		p.connect(c, new DataInputStream(c), new DataOutputStream(c.output), p.getMaxProtocolVersion(), true);
		return true;
	}

	public boolean registerChannel(DataConsumer consumer, int channel)
	{
		synchronized (channels) {
			if (channels.containsKey(channel))
				return false;
			channels.put(channel, consumer);
		}
		if (debug) Log.info(LOG_ID, "%sregistered channel %d", loggingTag, channel);
		return true;
	}

	/** Closes the channel, and with notifyPeer tells the other side to close its end. */
	public void deregisterChannel(int channel, boolean notifyPeer)
	{
		DataConsumer c;
		synchronized (channels) {
			// Channel 0 is never removed here. It ends only with dispose().
			c = channel == 0 ? null : channels.remove(channel);
		}
		if (c == null)
			return;
		c.channelClosed();
		// The peer is told only while the carrier is connected and a control protocol is set.
		if (notifyPeer && connected && controlChannel != null) {
			CarrierDeregisterChannel m = new CarrierDeregisterChannel();
			m.channel = channel;
			try {
				controlChannel.send(m);
			} catch (IOException ex) {
				Log.warn(LOG_ID, ex);
			}
		}
	}

	void send(int channel, byte[] data, int offset, int length) throws IOException
	{
		// One lock covers all frames of a message, so messages on different channels never
		// interleave.
		synchronized (sendLock) {
			if (!connected)
				throw new IOException("The carrier is not connected");
			// The do-while sends one frame even for zero bytes. p.data.length is how much of the
			// rest one frame took.
			do {
				LowLevelCarrierPacket p = new LowLevelCarrierPacket(channel, data, offset, length);
				if (debug) Log.info(LOG_ID, "%s-> %s", loggingTag, p);
				p.write(out);
				offset += p.data.length;
				length -= p.data.length;
			} while (length > 0);
			out.flush();
		}
	}

	@Override
	public void run()
	{
		try {
			while (true) {
				LowLevelCarrierPacket p = new LowLevelCarrierPacket(in);
				if (debug) Log.info(LOG_ID, "%s<- %s", loggingTag, p);
				DataConsumer c;
				synchronized (channels) {
					c = channels.get(p.channel);
				}
				if (c != null)
					c.consume(p.data);
				else
					Log.warn(LOG_ID, "%sdata for the unregistered channel %d", loggingTag, p.channel);
			}
		} catch (IOException ex) {
			// Nothing is logged when dispose() caused the end.
			if (connected)
				Log.info(LOG_ID, "%sconnection ended: %s", loggingTag, ex);
		}
		dispose();
		// The listener is called with null, since no single protocol closed.
		if (disconnectListener != null)
			disconnectListener.connectionClosed(null);
	}

	public void disconnect() throws IOException
	{
		dispose();
	}

	/** Closes the connection and every channel. */
	public void dispose()
	{
		ArrayList<DataConsumer> open;
		synchronized (this) {
			connected = false;
			if (connection != null)
				connection.close();
		}
		synchronized (channels) {
			// The consumers are closed outside the lock, so channelClosed() never runs while
			// holding channels.
			open = new ArrayList<DataConsumer>(channels.values());
			channels.clear();
			// Channel 0 goes back into the map, but its old entry is in open, so its reader still
			// sees the end.
			channels.put(0, control);
		}
		for (DataConsumer c : open)
			c.channelClosed();
	}

	/**
	 * One channel's end: the peer's data queues up to be read, and what is written goes out when
	 * the output is flushed.
	 */
	private final class Channel extends InputStream implements DataConsumer, Connection
	{
		final int id;
		private final LinkedList<byte[]> queue = new LinkedList<byte[]>();
		private byte[] current = new byte[0];
		private int position = 0;
		private boolean closed = false;

		final OutputStream output = new ByteArrayOutputStream() {
			@Override
			public synchronized void flush() throws IOException
			{
				// An empty flush sends nothing. reset() in finally drops the bytes even when the
				// send failed, so they are never sent twice.
				if (count > 0) {
					try {
						send(id, buf, 0, count);
					} finally {
						reset();
					}
				}
			}
		};

		Channel(int id)
		{
			this.id = id;
		}

		@Override
		public synchronized void consume(byte[] data)
		{
			queue.add(data);
			notifyAll();
		}

		@Override
		public synchronized void channelClosed()
		{
			closed = true;
			notifyAll();
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) throws IOException
		{
			// Queued data is still read after the close. -1 comes only once the queue is empty as
			// well.
			while (position == current.length) {
				if (!queue.isEmpty()) {
					current = queue.poll();
					position = 0;
				} else if (closed) {
					return -1;
				} else {
					try {
						wait();
					} catch (InterruptedException ex) {
						// An interrupt is turned into an IOException.
						throw new IOException(ex);
					}
				}
			}
			int n = Math.min(len, current.length - position);
			System.arraycopy(current, position, b, off, n);
			position += n;
			return n;
		}

		@Override
		public int read() throws IOException
		{
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
		}

		@Override
		public InputStream getInputStream()
		{
			return this;
		}

		@Override
		public OutputStream getOutputStream()
		{
			return output;
		}

		@Override
		public boolean isClosed()
		{
			return closed;
		}

		@Override
		public void close()
		{
			// This also tells the peer. For channel 0 it does nothing.
			deregisterChannel(id, true);
		}
	}
}
