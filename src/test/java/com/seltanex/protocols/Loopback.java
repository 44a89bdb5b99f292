/*
 * Starts the unit protocol, has a DirectConnectionManager hand each connection accepted on a free
 * local port to unit.connect, then opens a desk connection to that port and starts the desk
 * protocol. close tears down the desk connection before the listener.
 */
package com.seltanex.protocols;

import com.seltanex.net.ConnectionManager;
import com.seltanex.net.DirectConnectionManager;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;

/** Joins a unit's and a desk's protocol with a TCP connection on 127.0.0.1. */
public class Loopback implements Closeable {
	private final DirectConnectionManager unitSide = new DirectConnectionManager("127.0.0.1", 0, null, false);
	private final ConnectionManager deskSide = new ConnectionManager("127.0.0.1", 0, null, false);

	public Loopback(SolartechProtocol unit, SolartechProtocol desk) throws IOException {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		unit.start();
		unitSide.listen(unit::connect, port, false, null);
		deskSide.connect(null);
		desk.connect(deskSide.getConnection(port));
		desk.start();
	}

	public void close() {
		deskSide.disconnect();
		unitSide.close();
	}
}
