package com.seltanex.net;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * One connection handed out (or accepted) by a ConnectionManager.
 */
public class ConnectionManagerConnection implements Connection, Reconnector {
	/** The manager whose link this connection belongs to; null for accepted connections. */
	private final ConnectionManager manager;
	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;
	/**
	 * The socket itself for TCP; for a modem channel, the code that removes the channel and tells
	 * the unit.
	 */
	private final Closeable closer;
	private final String remoteAddress;
	private volatile boolean closed = false;

	ConnectionManagerConnection(ConnectionManager manager, Socket socket) throws IOException {
		this(manager, socket, socket.getInputStream(), socket.getOutputStream(), socket, socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
	}

	ConnectionManagerConnection(ConnectionManager manager, Socket socket, InputStream in, OutputStream out, Closeable closer, String remoteAddress) {
		this.manager = manager;
		this.socket = socket;
		this.in = in;
		this.out = out;
		this.closer = closer;
		this.remoteAddress = remoteAddress;
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public boolean isClosed() {
		return closed;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public void setSoTimeout(int millis) throws SocketException {
		// Modem channels have no socket, so for them this does nothing.
		if (socket != null)
			socket.setSoTimeout(millis);
	}

	/** Closes this connection only. */
	public void close() {
		// Only the first call closes and leaves the manager's list.
		if (closed)
			return;
		closed = true;
		try {
			closer.close();
		} catch (IOException ex) {
			// already gone
		}
		if (manager != null)
			manager.forget(this);
	}

	/** The link this connection runs on is broken: close it and drop its manager's link too. */
	public void disconnect() {
		close();
		// Accepted connections have no manager, so for them this only closes.
		if (manager != null)
			manager.disconnect();
	}
}
