/*
 * Connects two SolarNetControlProtocol ends over a local TCP connection. Each end is built on a
 * SecureProtocol session by end(), so every MsgSetCurrentUnit or MsgUnitList it receives lands in
 * one shared queue. The client sends first, and the test polls the queue. Only after that reply
 * does it use the server end that the accept callback stored, so each poll sees a single message
 * in flight.
 */
package com.seltanex.protocols.solarnetcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltanex.net.ConnectionManager;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.secure.SecureProtocol;

import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Messages sent on one end of a session reach the handler method of their type on the other. */
public class SolarNetControlProtocolTest {
	/**
	 * Shared by both ends and by the server callback's exception path, so a server failure comes
	 * out of poll as an Exception and breaks the cast that follows.
	 */
	private final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

	/**
	 * The protocol is built on the session and then registered back on it, so both directions of
	 * the link exist before the session accepts or connects.
	 */
	private SolarNetControlProtocol end(SecureProtocol session) {
		SolarNetControlProtocol p = new SolarNetControlProtocol(session, 4);
		p.addListener(new SolarNetControlPacketHandler() {
			@Override
			public void setCurrentUnit(MsgSetCurrentUnit msg) {
				received.add(msg);
			}

			@Override
			public void unitList(MsgUnitList msg) {
				received.add(msg);
			}
		});
		session.setSolarNetControlProtocol(p);
		return p;
	}

	@Test
	public void messagesReachTheirHandlers() throws Exception {
		int port;
		// Port 0 makes the system choose a free port; the socket is closed at once so the listener
		// can bind that number.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// A one-element array lets the lambda hand the server end out, since a lambda can only
		// capture effectively final locals.
		SolarNetControlProtocol[] server = new SolarNetControlProtocol[1];
		DirectConnectionManager listener = new DirectConnectionManager("127.0.0.1", 0, null, false);
		listener.listen(c -> {
			SecureProtocol s = new SecureProtocol(null, true, false);
			server[0] = end(s);
			try {
				// The password lookup answers "pw" for any organization and user, which matches
				// what the client sends.
				s.accept(c, "SERVER", (org, user) -> "pw");
				s.run();
			} catch (Exception ex) {
				received.add(ex);
			}
		}, port, false, null);
		ConnectionManager cm = new ConnectionManager("127.0.0.1", 0, null, false);
		cm.connect(null);
		SecureProtocol client = new SecureProtocol(cm, false, false);
		SolarNetControlProtocol p = end(client);
		client.connect(cm.getConnection(port), "org", "user", "pw", "test");
		// The client loop runs on its own thread so that this thread stays free to send and poll.
		new Thread(client::run).start();

		MsgSetCurrentUnit select = new MsgSetCurrentUnit();
		select.unitID = "u1";
		select.passthrough = true;
		p.sendMessage(select);
		// poll returns null after ten seconds, so a lost message fails on the next line with a
		// NullPointerException.
		MsgSetCurrentUnit got = (MsgSetCurrentUnit) received.poll(10, TimeUnit.SECONDS);
		assertEquals("u1", got.unitID);
		assertTrue(got.passthrough);

		MsgUnitList list = new MsgUnitList();
		list.units = new MsgUnitList.Unit[] { new MsgUnitList.Unit() };
		list.units[0].name = "Exit 9";
		server[0].sendMessage(list);
		assertEquals("Exit 9", ((MsgUnitList) received.poll(10, TimeUnit.SECONDS)).units[0].name);
		listener.close();
		cm.disconnect();
	}
}
