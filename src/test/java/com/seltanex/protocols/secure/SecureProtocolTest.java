/*
 * Runs a unit SecureProtocol behind a DirectConnectionManager on a free local port. Its control
 * channel records logging tags, and its info channel records configuration packets and answers
 * each one with the value B. The tests log a desk in and check that each channel reaches its
 * handler, that a wrong password is refused and a PasswordFetcher is asked again, and that a frame
 * whose length reads as negative ends a session. Unit events go to atUnit and desk events to
 * atDesk, so each assertion waits on one side's queue; startUnit runs before each test and stop
 * after it.
 */
package com.seltanex.protocols.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltanex.net.ConnectionManager;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.control.ControlLoggingTagPacket;
import com.seltanex.protocols.control.ControlPacketHandler;
import com.seltanex.protocols.control.ControlProtocol;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.info.InfoConfigurationPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.util.PasswordFetcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SecureProtocolTest {
	/**
	 * Also receives any IOException the unit hits, so a failed login appears as an exception
	 * object rather than a string.
	 */
	private final BlockingQueue<Object> atUnit = new LinkedBlockingQueue<>();
	private final BlockingQueue<Object> atDesk = new LinkedBlockingQueue<>();
	private DirectConnectionManager unitSide;
	private ConnectionManager deskSide;
	private int port;

	/** A unit that accepts "root" with the password "s3cret", with control and info channels. */
	@Before
	public void startUnit() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		unitSide = new DirectConnectionManager("127.0.0.1", 0, null, false);
		unitSide.listen(c -> {
			// A new unit session is built for each accepted connection, so each login attempt
			// meets a fresh session.
			SecureProtocol unit = new SecureProtocol(null, true, false);
			ControlProtocol control = new ControlProtocol(unit, 0);
			control.addListener(new ControlPacketHandler() {
				@Override
				public void loggingTagPacket(ControlLoggingTagPacket p) {
					atUnit.add("tag " + p.tag);
				}
			});
			EmbededInfoProtocol info = new EmbededInfoProtocol(unit, 1);
			info.addListener(new InfoPacketHandler() {
				@Override
				public void configurationPacket(InfoConfigurationPacket p) {
					atUnit.add(p.getID() + " = " + p.getValue());
					try {
						// Echoes the ID back with the value "B", which the desk records as "Module
						// Type = B".
						info.sendConfiguration(p.getID(), "B");
					} catch (IOException ex) {
						atUnit.add(ex);
					}
				}
			});
			unit.setControlProtocol(control);
			unit.setInfoProtocol(info);
			try {
				// The lookup knows a password only for the user root; any other user gets null.
				// accept must succeed before run serves packets, and if it fails the IOException
				// goes to atUnit.
				unit.accept(c, "UNIT-7", (organization, user) -> "root".equals(user) ? "s3cret" : null);
				unit.run();
			} catch (IOException ex) {
				atUnit.add(ex);
			}
		}, port, false, null);
		deskSide = new ConnectionManager("127.0.0.1", 0, null, false);
		deskSide.connect(null);
	}

	@After
	public void stop() {
		deskSide.disconnect();
		unitSide.close();
	}

	/**
	 * Returns the desk session and hands back its two channels through the lists, so the tests can
	 * use the channels after connect.
	 */
	private SecureProtocol desk(List<ControlProtocol> control, List<EmbededInfoProtocol> info) {
		SecureProtocol desk = new SecureProtocol(deskSide, false, false);
		control.add(new ControlProtocol(desk, 0));
		info.add(new EmbededInfoProtocol(desk, 1));
		info.get(0).addListener(new InfoPacketHandler() {
			@Override
			public void configurationPacket(InfoConfigurationPacket p) {
				atDesk.add(p.getID() + " = " + p.getValue());
			}
		});
		desk.setControlProtocol(control.get(0));
		desk.setInfoProtocol(info.get(0));
		return desk;
	}

	@Test
	public void sessionCarriesEachChannelToItsHandlers() throws Exception {
		List<ControlProtocol> control = new ArrayList<>();
		List<EmbededInfoProtocol> info = new ArrayList<>();
		SecureProtocol desk = desk(control, info);
		desk.connect(deskSide.getConnection(port), "root", "s3cret", null);
		// run reads replies on a thread of its own. The login already finished on the test thread,
		// since connected() is true right after connect.
		new Thread(desk::run).start();
		assertTrue(desk.connected());
		// The info channel's version is already known once connect returns.
		assertEquals(17, info.get(0).getProtocolVersion());

		control.get(0).setLoggingTag("desk 1");
		info.get(0).requestConfiguration("Module Type");
		assertEquals("tag desk 1", atUnit.poll(5, TimeUnit.SECONDS));
		// The query carries no value, so the unit records null.
		assertEquals("Module Type = null", atUnit.poll(5, TimeUnit.SECONDS));
		assertEquals("Module Type = B", atDesk.poll(5, TimeUnit.SECONDS));

		desk.dispose();
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		SecureProtocol desk = desk(new ArrayList<>(), new ArrayList<>());
		try {
			// With a password passed directly and no fetcher, a refusal throws IOException and
			// leaves the session disconnected.
			desk.connect(deskSide.getConnection(port), "root", "guess", null);
			fail("the unit took a wrong password");
		} catch (IOException expected) {
			assertFalse(desk.connected());
		}

		// A fetcher is asked by the unit's ID, and again when its password is refused.
		List<String> asked = new ArrayList<>();
		PasswordFetcher fetcher = new PasswordFetcher() {
			public String getPassword(String id) {
				asked.add("get " + id);
				return "guess";
			}

			public String recheckPassword(String id, String refused) {
				asked.add("recheck " + id + " " + refused);
				return "s3cret";
			}

			public boolean requireUniqueID() {
				return true;
			}

			public void passwordWorked(String password) {
				asked.add("worked " + password);
			}
		};
		desk.connect(deskSide.getConnection(port), "root", null, fetcher);
		assertTrue(desk.connected());
		// The order shows the flow: fetch by the unit's ID, recheck with the refused password,
		// then report the one that worked.
		assertEquals(List.of("get UNIT-7", "recheck UNIT-7 guess", "worked s3cret"), asked);
		desk.dispose();
	}

	@Test
	public void aFrameOfNegativeLengthEndsTheSession() throws Exception {
		SecureProtocol session = new SecureProtocol();
		List<SecureProtocol> closed = new ArrayList<>();
		session.addDisconnectListener(closed::add);
		// The input holds only four 0xFF bytes, which read as a 32-bit int give the frame length
		// -1.
		session.connect(null, new DataInputStream(new ByteArrayInputStream(new byte[] {-1, -1, -1, -1})), new DataOutputStream(new ByteArrayOutputStream()), 17, true);
		session.run();
		assertFalse(session.connected());
		// The disconnect listener is called once, with the session itself.
		assertEquals(List.of(session), closed);
	}
}
