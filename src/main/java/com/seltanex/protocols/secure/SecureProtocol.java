package com.seltanex.protocols.secure;

import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.Reconnector;
import com.seltanex.solarnet.ConnectionLog;
import com.seltanex.util.Md5Hmac;
import com.seltanex.util.PasswordFetcher;
import com.seltanex.util.ProxyInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

/**
 * One authenticated session that carries many channel protocols. Every packet starts with its
 * channel byte (0 control, 1 info, 2 librarian, 3 source, 4 SolarNet control, 5 SolarNet
 * librarian, 16+n display driver n, 32+n scheduler n); over a stream each packet travels as one
 * frame: a 32-bit length, then the channel byte and the channel's packet.
 * <p>
 * Login: the accepting end sends its unique ID, a 16-byte challenge and its highest version; the
 * client answers with organization ("" for a unit), user, the MD5-HMAC of the challenge keyed with
 * the password, its version string and highest version; the accepting end replies 1 (accepted) or
 * 0 (refused; the client may try another password). Both ends then use the lower version.
 */
public class SecureProtocol {
	private static final String LOG_ID = "SecureProtocol";
	private static final int MAXIMUM_PROTOCOL_VERSION = 17;
	/**
	 * Both ends allow three attempts per login.
	 */
	private static final int LOGIN_ATTEMPTS = 3;
	/**
	 * One shared generator makes a fresh challenge for every accept.
	 */
	private static final SecureRandom random = new SecureRandom();

	/** A channel protocol carried by the session; it reads its packets from the session's input. */
	public interface Channel {
		public void setInput(DataInputStream in, int version);
		public void readPacket() throws IOException;
	}

	/**
	 * Guards transportOut, sending and held. frame is shared by every writer, so one packet's
	 * startPacket to finishPacket must not interleave with another's.
	 */
	public final Object sendLock = new Object();
	/**
	 * Framed, these read the current frame and write into frame; unframed, connect replaces them
	 * with the caller's streams.
	 */
	public DataInputStream in;
	public DataOutputStream out;
	/**
	 * System.nanoTime values, written by the reader and sender threads, hence volatile.
	 */
	protected volatile long lastReceivedTrafficTime, lastSentTrafficTime, lastTrafficTime;
	protected String logTag = "";
	protected ConnectionLog connectionLog = null;

	/**
	 * Channels 0 to 47, so display driver and scheduler boards 0 to 15 fit; scheduler board 3 is
	 * channel 35.
	 */
	private final Channel[] channels = new Channel[48];
	private final List<DisconnectListener> disconnectListeners = new CopyOnWriteArrayList<>();
	private final ProxyInputStream frameInput = new ProxyInputStream();
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	/**
	 * Frames kept with their length prefix while sending is off; closeSession discards them.
	 */
	private final ByteArrayOutputStream held = new ByteArrayOutputStream();
	private final boolean canReconnect;
	private Reconnector reconnector;
	private Connection connection;
	private int protocolVersion;
	private DataInputStream transportIn;
	private DataOutputStream transportOut;
	private volatile boolean session = false;
	private volatile boolean framedSession = true;
	private boolean sending = true;
	private boolean disposed = false;

	public SecureProtocol() {
		this(null, false, false);
	}

	/**
	 * When a client session fails and canReconnect is set, the reconnector is told to drop the link,
	 * and run() waits for the next connect(); an accepting end (isServer) never drops its link.
	 */
	public SecureProtocol(Reconnector reconnector, boolean isServer, boolean canReconnect) {
		this.reconnector = isServer ? null : reconnector;
		this.canReconnect = canReconnect;
		in = new DataInputStream(frameInput);
		out = new DataOutputStream(frame);
	}

	public void setControlProtocol(Channel p) {
		setChannel(0, p);
	}

	public void setInfoProtocol(Channel p) {
		setChannel(1, p);
	}

	public void setLibrarianProtocol(Channel p) {
		setChannel(2, p);
	}

	public void setSourceProtocol(Channel p) {
		setChannel(3, p);
	}

	public void setSolarNetControlProtocol(Channel p) {
		setChannel(4, p);
	}

	public void setSolarNetLibrarianProtocol(Channel p) {
		setChannel(5, p);
	}

	public void setDisplayDriverProtocol(Channel p, int board) {
		setChannel(16 + board, p);
	}

	public void setSchedulerProtocol(Channel p, int board) {
		setChannel(32 + board, p);
	}

	/**
	 * With a session up, the channel gets the input and version now; otherwise connect hands them
	 * out. A board above 15 overflows the array.
	 */
	private synchronized void setChannel(int id, Channel p) {
		channels[id] = p;
		if (session)
			p.setInput(in, protocolVersion);
	}

	public void addDisconnectListener(DisconnectListener l) {
		disconnectListeners.add(l);
	}

	public int getMaxProtocolVersion() {
		return MAXIMUM_PROTOCOL_VERSION;
	}

	public boolean connected() {
		return session;
	}

	/** Logs in to a unit as user; a null password is asked of the fetcher by the unit's unique ID. */
	public void connect(ConnectionManagerConnection c, String user, String password, PasswordFetcher fetcher) throws IOException {
		login(c, "", user, password, "", fetcher);
	}

	/** Logs in to a SolarNet server with the organization's account. */
	public void connect(ConnectionManagerConnection c, String organization, String user, String password, String clientVersion) throws IOException {
		login(c, organization, user, password, clientVersion, null);
	}

	private void login(ConnectionManagerConnection c, String organization, String user, String password, String clientVersion, PasswordFetcher fetcher) throws IOException {
		try {
			DataInputStream rin = new DataInputStream(new BufferedInputStream(c.getInputStream()));
			DataOutputStream rout = new DataOutputStream(new BufferedOutputStream(c.getOutputStream()));
			String uniqueID = rin.readUTF();
			byte[] challenge = new byte[16];
			rin.readFully(challenge);
			// The session uses the lower of the two highest versions; the client sends its own
			// highest anyway.
			int version = Math.min(rin.readUnsignedByte(), getMaxProtocolVersion());
			// A null password needs a fetcher.
			if (password == null)
				password = fetcher.getPassword(uniqueID);
			if (password == null)
				throw new IOException("No password was given for " + uniqueID);
			// Each attempt resends every field, because accept reads a whole answer per attempt
			// against the same challenge.
			for (int attempt = 1; ; attempt++) {
				rout.writeUTF(organization);
				rout.writeUTF(user);
				rout.write(hmac(password, challenge));
				rout.writeUTF(clientVersion);
				rout.writeByte(getMaxProtocolVersion());
				rout.flush();
				if (rin.readUnsignedByte() == 1)
					break;
				// Retries only with a fetcher, at most LOGIN_ATTEMPTS times, and stop when
				// recheckPassword gives null.
				if (fetcher == null || attempt == LOGIN_ATTEMPTS || (password = fetcher.recheckPassword(uniqueID, password)) == null)
					throw new IOException(uniqueID + " refused the login of " + user);
			}
			if (fetcher != null)
				fetcher.passwordWorked(password);
			logTag = user + "@" + c.getRemoteAddress();
			if (reconnector != null)
				reconnector = c; // the link to drop is the one this connection came from
			// The session must keep these buffered streams: the buffer may already hold bytes of
			// the first frames.
			connect(c, rin, rout, version, true);
		} catch (IOException ex) {
			c.close();
			throw ex;
		}
	}

	/**
	 * Accepts a session from a client. The passwords function gives the password of an
	 * (organization, user), or null for an unknown user; a wrong password is refused.
	 */
	public void accept(ConnectionManagerConnection c, String uniqueID, BiFunction<String, String, String> passwords) throws IOException {
		try {
			DataInputStream rin = new DataInputStream(new BufferedInputStream(c.getInputStream()));
			DataOutputStream rout = new DataOutputStream(new BufferedOutputStream(c.getOutputStream()));
			byte[] challenge = new byte[16];
			random.nextBytes(challenge);
			rout.writeUTF(uniqueID);
			rout.write(challenge);
			rout.writeByte(getMaxProtocolVersion());
			rout.flush();
			for (int attempt = 1; ; attempt++) {
				String organization = rin.readUTF();
				String user = rin.readUTF();
				byte[] answer = new byte[16];
				rin.readFully(answer);
				String clientVersion = rin.readUTF();
				int version = Math.min(rin.readUnsignedByte(), getMaxProtocolVersion());
				String password = passwords.apply(organization, user);
				// An unknown user is refused without hashing; MessageDigest.isEqual takes no
				// shortcut at the first differing byte.
				boolean accepted = password != null && MessageDigest.isEqual(answer, hmac(password, challenge));
				rout.writeByte(accepted ? 1 : 0);
				rout.flush();
				if (accepted) {
					logTag = user + "@" + c.getRemoteAddress();
					Log.info(LOG_ID, "%s of \"%s\" logged in (client \"%s\", version %d)", logTag, organization, clientVersion, version);
					connect(c, rin, rout, version, true);
					return;
				}
				// The third refusal ends the login and closes the connection.
				if (attempt == LOGIN_ATTEMPTS)
					throw new IOException(user + "@" + c.getRemoteAddress() + " gave no valid password");
			}
		} catch (IOException ex) {
			c.close();
			throw ex;
		}
	}

	private static byte[] hmac(String password, byte[] challenge) throws IOException {
		try {
			// The password's UTF-8 bytes are the key; the MD5 result is the 16 bytes the other end
			// reads.
			return new Md5Hmac(password.getBytes(StandardCharsets.UTF_8)).get(challenge);
		} catch (NoSuchAlgorithmException ex) {
			// Wrapped so callers handle only IOException.
			throw new IOException(ex);
		}
	}

	/**
	 * Starts a session on an established connection. When framed, in and out are the connection's
	 * streams and this class frames the packets (run() reads them); otherwise they are the
	 * streams the channels read and write, and the caller moves the packets.
	 */
	public void connect(Connection c, DataInputStream in, DataOutputStream out, int version, boolean framed) {
		synchronized (this) {
			// Closes any earlier connection first, so only one session exists at a time.
			closeSession();
			connection = c;
			protocolVersion = version;
			framedSession = framed;
			if (framed) {
				transportIn = in;
				// Lock order is this, then sendLock; nothing may take this while holding sendLock.
				synchronized (sendLock) {
					transportOut = out;
					// A new session sends at once; closeSession has already emptied held.
					sending = true;
				}
			} else {
				this.in = in;
				this.out = out;
			}
			session = true;
			for (Channel ch : channels) {
				if (ch != null)
					ch.setInput(this.in, version);
			}
			// Wakes run(); an unframed session leaves transportIn null, so run() keeps waiting.
			notifyAll();
		}
	}

	/** While sending is off, packets are held and then sent together when it is turned on again. */
	public void enablePacketSending(boolean on) throws IOException {
		// Held frames go out before any later frame, since finishPacket takes the same lock.
		synchronized (sendLock) {
			sending = on;
			if (on && transportOut != null) {
				held.writeTo(transportOut);
				held.reset();
				transportOut.flush();
			}
		}
	}

	public void startPacket(int identifier) throws IOException {
		// Discards any unfinished packet. The byte written is the channel byte.
		frame.reset();
		out.writeByte(identifier);
	}

	public void finishPacket(int identifier) throws IOException {
		out.flush();
		if (!framedSession) {
			lastSentTrafficTime = lastTrafficTime = System.nanoTime();
			return;
		}
		synchronized (sendLock) {
			try {
				if (transportOut == null)
					throw new IOException("Not connected");
				// While sending is off the frame goes to held instead: a 1-byte channel plus a
				// 9-byte packet is the int 10, then 10 bytes.
				DataOutputStream dest = sending ? transportOut : new DataOutputStream(held);
				dest.writeInt(frame.size());
				frame.writeTo(dest);
				dest.flush();
			} finally {
				// Reset even on failure so the next packet does not start with this one's bytes.
				frame.reset();
			}
		}
		lastSentTrafficTime = lastTrafficTime = System.nanoTime();
	}

	/** Reads one packet: the channel byte, then the channel protocol reads the rest. */
	public void readPacket() throws IOException {
		// An unknown or out-of-range channel is an IOException; run() then drops just this frame.
		int id = in.readUnsignedByte();
		Channel c = id < channels.length ? channels[id] : null;
		if (c == null)
			throw new IOException("No protocol on channel " + id);
		c.readPacket();
	}

	/** Reads the frames of each session in turn, until a session ends that may not be reconnected. */
	public void run() {
		while (true) {
			DataInputStream src;
			synchronized (this) {
				try {
					// Waits for a framed session or dispose; an interrupt ends run().
					while (!disposed && transportIn == null)
						wait();
				} catch (InterruptedException ex) {
					return;
				}
				if (disposed)
					return;
				// Kept so a session replaced meanwhile can be told apart.
				src = transportIn;
			}
			try {
				while (true) {
					byte[] data = readFrame(src, src.readInt());
					lastReceivedTrafficTime = lastTrafficTime = System.nanoTime();
					frameInput.setBuffer(new ByteArrayInputStream(data));
					// A bad packet is dropped but the session goes on, since the next frame starts
					// at a known offset.
					try {
						readPacket();
					} catch (IOException | RuntimeException ex) {
						Log.warn(LOG_ID, logTag + ": a packet was dropped", ex);
					}
				}
			} catch (IOException ex) {
				Log.info(LOG_ID, "%s: the session ended: %s", logTag, ex);
			}
			synchronized (this) {
				// A newer session took over: it is left open and no listener is told.
				if (transportIn != src)
					continue; // replaced by a newer session
				closeSession();
			}
			// Listeners are called outside the lock.
			for (DisconnectListener l : disconnectListeners)
				l.connectionClosed(this);
			if (!canReconnect)
				return;
			// The link is dropped, and the loop waits for the next connect().
			if (reconnector != null)
				reconnector.disconnect();
		}
	}

	public static byte[] readFrame(DataInputStream src, int size) throws IOException {
		if (size < 0)
			throw new IOException("Bad frame length " + size);
		// Capacity grows only as data arrives, so a huge declared length costs nothing until sent;
		// 20000 is read as 8192, 8192 and 3616 bytes. Zero gives an empty array.
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(size, 8192));
		byte[] chunk = new byte[8192];
		while (buf.size() < size) {
			int n = src.read(chunk, 0, Math.min(chunk.length, size - buf.size()));
			if (n < 0)
				throw new EOFException();
			buf.write(chunk, 0, n);
		}
		return buf.toByteArray();
	}

	/** Ends the session and stops run(). */
	public synchronized void dispose() {
		// Set before notifyAll so a waiting run() returns.
		disposed = true;
		closeSession();
		notifyAll();
	}

	/**
	 * Callers hold this object's lock.
	 */
	private void closeSession() {
		session = false;
		transportIn = null;
		synchronized (sendLock) {
			transportOut = null;
			held.reset();
		}
		if (connection != null)
			connection.close();
		connection = null;
	}

	/**
	 * Does nothing when no connection log is set.
	 */
	protected void log(String format, Object... args)
	{
		if (connectionLog != null)
			connectionLog.log(format, args);
	}
}
