package com.seltanex.protocols;

import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.Reconnector;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.solarnet.ConnectionLog;
import com.seltanex.util.Md5Hmac;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * A protocol with a connection of its own to one daemon of a unit, read by its own thread. On
 * each connection both ends send their highest version and a 16-byte challenge, then the
 * MD5-HMAC of the other's challenge keyed with the comm secret; a wrong answer ends the
 * connection, otherwise both use the lower version.
 */
public abstract class SolartechProtocol extends Thread implements SecureProtocol.Channel {
	private static final String LOG_ID = "SolartechProtocol";
	private static final SecureRandom random = new SecureRandom();

	protected DataInputStream in;
	protected DataOutputStream out;
	/** -1 until negotiated. */
	protected volatile int protocolVersion = -1;
	/**
	 * This is written as one byte in negotiate(), so only values 0 to 255 go out as they are.
	 */
	protected int MAXIMUM_PROTOCOL_VERSION = 0;
	protected boolean isServer;
	protected volatile boolean authenticated = false;
	protected Connection connection;
	protected ConnectionLog connectionLog = null;

	/**
	 * A new secret applies from the next negotiation on.
	 */
	private volatile byte[] secret;
	private Reconnector reconnector;
	private final boolean canRestart;
	private final boolean waitForConnect;
	private final Object stateLock = new Object();
	/**
	 * This is the handover from connect() to the run thread. It is set only under stateLock.
	 */
	private volatile Connection pending;

	/**
	 * With canRestart, a failed connection makes the reconnector drop its link, and the thread
	 * waits for reconnect(). With waitForConnect, senders wait for a connection that has not come
	 * yet instead of failing.
	 */
	public SolartechProtocol(byte[] secret, Reconnector reconnector, boolean canRestart, boolean waitForConnect) {
		this.secret = secret;
		this.reconnector = reconnector;
		this.canRestart = canRestart;
		this.waitForConnect = waitForConnect;
	}

	public abstract void readPacket() throws IOException;

	public abstract void connectionOpened();

	public abstract void connectionClosed();

	/** Used by a SecureProtocol channel: it reads from the session's input at the session's version. */
	public void setInput(DataInputStream in, int version) {
		this.in = in;
		protocolVersion = version;
		authenticated = true;
	}

	public void connect(ConnectionManagerConnection c) {
		Connection old;
		synchronized (stateLock) {
			old = connection;
			pending = c;
			authenticated = false;
			protocolVersion = -1;
			if (reconnector != null)
				reconnector = c; // the link to drop is the one this connection came from
			stateLock.notifyAll();
		}
		// Closing the old connection ends the run thread's blocked read, so the thread sees
		// pending and takes the new connection.
		if (old != null)
			old.close();
	}

	public void reconnect(ConnectionManagerConnection c) {
		connect(c);
	}

	/** The secret the next connections are challenged with. */
	public void setCommSecret(byte[] secret) {
		this.secret = secret;
	}

	/**
	 * Waits until the version is negotiated; -1 when the connection failed first, when there is
	 * none, or when no thread of this protocol runs to negotiate (a secure session's channel).
	 */
	public int getProtocolVersion() {
		synchronized (stateLock) {
			try {
				// This also stops waiting when no thread of this protocol is alive. Otherwise
				// nothing would ever notify.
				while (!authenticated && (connection != null || pending != null) && isAlive())
					stateLock.wait();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
			return protocolVersion;
		}
	}

	public void waitForVersionNegotiation() throws IOException {
		synchronized (stateLock) {
			while (!authenticated) {
				// With waitForConnect, this waits for a later connect() instead of failing.
				if (connection == null && pending == null && !waitForConnect)
					throw new IOException(getClass().getSimpleName() + " is not connected");
				try {
					stateLock.wait();
				} catch (InterruptedException ex) {
					throw new InterruptedIOException();
				}
			}
		}
	}

	@Override
	public void run() {
		while (true) {
			Connection c;
			synchronized (stateLock) {
				try {
					while (pending == null && connection == null)
						stateLock.wait();
				} catch (InterruptedException ex) {
					return;
				}
				if (pending != null) {
					connection = pending;
					pending = null;
					in = new DataInputStream(new BufferedInputStream(connection.getInputStream(), 4096));
					out = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream(), 4096));
				}
				c = connection;
			}
			try {
				negotiate();
				connectionOpened();
				// The loop ends only after the readPacket() during which connect() set pending has
				// returned.
				while (pending == null)
					readPacket();
			} catch (IOException | RuntimeException ex) {
				Log.info(LOG_ID, "%s: the connection ended: %s", getClass().getSimpleName(), ex);
			}
			boolean failed;
			synchronized (stateLock) {
				// The connection counts as failed only when it ended by itself, not when connect()
				// replaced it.
				failed = pending == null;
				connection = null;
				authenticated = false;
				protocolVersion = -1;
				stateLock.notifyAll();
			}
			c.close();
			connectionClosed();
			if (failed) {
				if (!canRestart)
					return;
				if (reconnector != null)
					reconnector.disconnect();
			}
		}
	}

	private void negotiate() throws IOException {
		byte[] challenge = new byte[16];
		random.nextBytes(challenge);
		out.writeByte(MAXIMUM_PROTOCOL_VERSION);
		out.write(challenge);
		out.flush();
		// The lower of both versions is used: ours 3 and theirs 5 gives 3.
		int version = Math.min(in.readUnsignedByte(), MAXIMUM_PROTOCOL_VERSION);
		byte[] theirs = new byte[16];
		in.readFully(theirs);
		// Otherwise the MAC we send would also be the right answer to our own challenge, and it
		// could be echoed back without the secret.
		if (MessageDigest.isEqual(theirs, challenge))
			throw new IOException("The other end returned our own challenge");
		Md5Hmac mac;
		try {
			// A null secret is used as an empty key.
			mac = new Md5Hmac(secret == null ? new byte[0] : secret);
		} catch (NoSuchAlgorithmException ex) {
			throw new IOException(ex);
		}
		out.write(mac.get(theirs));
		out.flush();
		byte[] answer = new byte[16];
		in.readFully(answer);
		// The compare takes the same time whatever bytes differ.
		if (!MessageDigest.isEqual(answer, mac.get(challenge)))
			throw new IOException("The other end does not know the comm secret");
		synchronized (stateLock) {
			protocolVersion = version;
			authenticated = true;
			stateLock.notifyAll();
		}
	}

	public void setConnectionLog(ConnectionLog log)
	{
		connectionLog = log;
	}
}
