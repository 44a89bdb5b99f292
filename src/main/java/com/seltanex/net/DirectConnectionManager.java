package com.seltanex.net;

import com.seltanex.info.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Plain TCP both ways: connections out to the address, and listeners for the server and the
 * console.
 */
public class DirectConnectionManager extends ConnectionManager {
	private static final String LOG_ID = "DirectConnectionManager";
	private final List<ServerSocket> listeners = new ArrayList<>();

	/** The address is resolved here, so an unknown host fails at once. */
	public DirectConnectionManager(String address, int connectionType, byte[] secret, boolean keepAlive) throws IOException {
		// Kept as the numeric address; an unknown host throws UnknownHostException here.
		super(InetAddress.getByName(address).getHostAddress(), connectionType, secret, keepAlive);
	}

	/**
	 * Accepts connections on the port (over TLS if asked) and hands each to the handler, which
	 * runs on the executor, or on a thread of its own when the executor is null.
	 */
	public void listen(Consumer<ConnectionManagerConnection> handler, int port, boolean tls, Executor executor) throws IOException {
		// The port is bound here, so a port in use fails this call before any thread starts.
		ServerSocket server = tls ? SSLServerSocketFactory.getDefault().createServerSocket(port) : new ServerSocket(port);
		synchronized (listeners) {
			listeners.add(server);
		}
		// Without an executor, each connection gets a thread of its own.
		Executor runner = executor != null ? executor : r -> new Thread(r, "Connection on port " + port).start();
		new Thread(() -> {
			try {
				while (true) {
					// Fails once close() closes the server socket, which ends this thread.
					Socket s = server.accept();
					try {
						s.setTcpNoDelay(true);
						// No manager: accepted connections are not tracked, so disconnect() leaves
						// them open.
						ConnectionManagerConnection c = new ConnectionManagerConnection(null, s);
						runner.execute(() -> handler.accept(c));
					} catch (IOException ex) {
						Log.info(LOG_ID, "Dropped a connection on port %d: %s", port, ex);
						try {
							s.close();
						} catch (IOException ignored) {
						}
					}
				}
			} catch (IOException ex) {
				Log.info(LOG_ID, "Stopped listening on port %d: %s", port, ex);
			}
		}, "Listening on port " + port).start();
	}

	/** Stops every listener and drops the outgoing connections. */
	public void close() {
		synchronized (listeners) {
			for (ServerSocket s : listeners) {
				try {
					s.close();
				} catch (IOException ex) {
					Log.warn(LOG_ID, ex);
				}
			}
			listeners.clear();
		}
		// Then the tracked outgoing connections close.
		disconnect();
	}
}
