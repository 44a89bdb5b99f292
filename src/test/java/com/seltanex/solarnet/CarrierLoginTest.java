/*
 * Starts the database and the whole server once for the class and creates two organizations.
 * Carrier Co gets the unit Bridge; Relay Co gets the secure unit Gantry, backed by a Sign that is
 * started before the unit is made. Every login uses the "admin" user with password "pw" that
 * TestDatabase.organization creates. A login's carrier channel carries a SolarNet control session;
 * one test has it list units, another has it try to rename an organization to a taken name. A
 * communicator built from a carrier login, and one built from the unit and server address, must
 * each read the sign's library and configuration.
 */
package com.seltanex.solarnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.seltanex.controlcenter.MessageBoardManager;
import com.seltanex.controlcenter.UnitData;
import com.seltanex.net.ConnectionManager;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.CarrierProtocol;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgGetUnitList;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgUnitList;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.solarnet.messages.MsgCreateOrganization;
import com.seltanex.solarnet.messages.MsgLoginResponse;

import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Sign;

/**
 * A Command Center client logs in to the server's carrier port (TLS) and uses its SolarNet session;
 * through the server it manages a sign (the stand-in on the unit's port 1 of 127.0.0.1).
 */
public class CarrierLoginTest {
	private static Sign sign;
	/**
	 * Database id of the Gantry unit; it finds the server's board and fills the client's
	 * solarnetID.
	 */
	private static String gantry;

	@BeforeClass
	public static void server() throws Exception {
		TestDatabase.start();
		Organization org = TestDatabase.organization("Carrier Co");
		MsgCreateUnit unit = new MsgCreateUnit();
		unit.organization = org.id.toString();
		unit.name = "Bridge";
		// Bridge is Carrier Co's only unit, which is why the unit-list test expects exactly one.
		unit.connectionAddress = "127.0.0.1:9";
		unit.active = true;
		MessageBoard.createOrModify(unit, false, null);
		TestDatabase.startServer();
		// The sign's password "gantry" is the one the Gantry unit is created with.
		sign = new Sign("gantry", Files.createTempDirectory("sign").toFile());
		sign.start(1);
		unit = new MsgCreateUnit();
		unit.organization = TestDatabase.organization("Relay Co").id.toString();
		unit.name = "Gantry";
		unit.connectionType = UnitData.CONN_TYPE_SECURE;
		unit.connectionAddress = "127.0.0.1";
		unit.password = "gantry";
		unit.active = true;
		gantry = MessageBoard.createOrModify(unit, false, null).getMongoID();
	}

	@AfterClass
	public static void stopSign() {
		sign.stop();
	}

	private static ConnectionManagerConnection connect() throws Exception {
		// connect(null) must run before getConnection, which opens the carrier port 2006 that
		// TestDatabase.startServer's server listens on.
		ConnectionManager cm = new ConnectionManager("127.0.0.1", 5, null, false);
		cm.connect(null);
		return cm.getConnection(2006);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		ConnectionManagerConnection c = connect();
		// Only the password "nope" differs from the "pw" that the admin user was given; a refusal
		// must come with an explanation.
		MsgLoginResponse r = new CarrierProtocol().authenticate("carrier co", "admin", "nope", "test", c.getInputStream(), c.getOutputStream());
		assertFalse(r.success);
		assertNotNull(r.explanation);
	}

	/** The carrier of "admin" of the organization, logged in, with its control channel running. */
	private static CarrierControlProtocol login(CarrierProtocol carrier, String organization) throws Exception {
		ConnectionManagerConnection c = connect();
		// The server's explanation is the failure message, so a refused login shows why.
		MsgLoginResponse r = carrier.authenticate(organization, "admin", "pw", "test", c.getInputStream(), c.getOutputStream());
		assertTrue(r.explanation, r.success);
		assertEquals("admin", r.account.username);
		// Authentication runs on the raw streams first; only after success is the carrier attached
		// to the same connection and started, then the control protocol on top of it.
		carrier.connect(c);
		carrier.start();
		CarrierControlProtocol control = new CarrierControlProtocol(carrier, false);
		control.start();
		return control;
	}

	/** A SolarNet control session on a channel of the carrier, answering to the handler. */
	private static SolarNetControlProtocol controlSession(CarrierControlProtocol control, SolarNetControlPacketHandler handler) throws Exception {
		// The session is not connected itself: it is registered as a channel of the carrier's
		// control protocol, and its loop runs on its own thread.
		SecureProtocol session = new SecureProtocol();
		SolarNetControlProtocol snc = new SolarNetControlProtocol(session, 4);
		snc.addListener(handler);
		session.setSolarNetControlProtocol(snc);
		control.registerChannel(session, null);
		new Thread(session::run).start();
		return snc;
	}

	@Test
	public void loggedInClientListsItsUnits() throws Exception {
		CarrierProtocol carrier = new CarrierProtocol();
		LinkedBlockingQueue<MsgUnitList> lists = new LinkedBlockingQueue<MsgUnitList>();
		SolarNetControlProtocol snc = controlSession(login(carrier, "Carrier Co"), new SolarNetControlPacketHandler() {
			@Override
			public void unitList(MsgUnitList msg) {
				lists.add(msg);
			}
		});
		snc.sendMessage(new MsgGetUnitList());
		// A null from the 20 s poll fails on the next line with a NullPointerException.
		MsgUnitList list = lists.poll(20, TimeUnit.SECONDS);
		// Gantry belongs to Relay Co, so only Bridge is listed.
		assertEquals(1, list.units.length);
		assertEquals("Bridge", list.units[0].name);
		carrier.dispose();
	}

	/**
	 * The desktop's communicator reads the sign's library and configuration through the server: on
	 * a session of port 2001 that asks for passthrough (the CMS pane's way) and on a carrier channel.
	 */
	@Test
	public void clientsReachTheSignThroughTheServer() throws Exception {
		// Polls every 50 ms for up to 20 s; the assertion fails the test once the deadline has
		// passed.
		for (long end = System.currentTimeMillis() + 20000; !SolarNetServer.getMessageBoard(gantry).isConnected(); Thread.sleep(50))
			assertTrue("the server did not reach the sign", System.currentTimeMillis() < end);
		CarrierProtocol carrier = new CarrierProtocol();
		// Mirrors the created Gantry unit; solarnetID ties the client's unit to the server's
		// record.
		UnitData ud = new UnitData("Gantry", UnitData.CONN_TYPE_SECURE, "127.0.0.1", "gantry", "");
		ud.solarnetID = gantry;
		// The same checks run for a communicator built from the unit and server address, and for
		// one built from a carrier login to Relay Co.
		for (MessageBoardCommunicator comm : new MessageBoardCommunicator[] {
				MessageBoardCommunicator.getCommunicator(ud, "Relay Co", "admin", "pw", "test", new String[] { "127.0.0.1" }),
				MessageBoardCommunicator.getCommunicator(login(carrier, "Relay Co"), ud) }) {
			BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
			comm.addListener(new MessageBoardManager(comm, false) {
				@Override
				public void libraryList(String library, String[] names) {
					answers.add(String.join(",", names));
				}

				@Override
				public void configurationVariable(String name, String value) {
					// Only this variable is queued, so other configuration callbacks cannot take
					// the answer's place.
					if (name.equals("Module Row Count"))
						answers.add(value);
				}
			});
			comm.connect(null, null);
			comm.requestLibraryList(null);
			// Each answer is awaited before the next request, so the queue holds them in request
			// order; the library list is the names joined with commas.
			assertEquals("_blank", answers.poll(20, TimeUnit.SECONDS));
			comm.requestConfigurationVariable("Module Row Count");
			assertEquals("3", answers.poll(20, TimeUnit.SECONDS));
			comm.dispose();
		}
		carrier.dispose();
	}

	@Test
	public void organizationIsNotRenamedToATakenName() throws Exception {
		// Both organizations are new, and Taken Co already holds the target name.
		Organization own = TestDatabase.organization("Rename Co"), taken = TestDatabase.organization("Taken Co");
		CarrierProtocol carrier = new CarrierProtocol();
		LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
		// Either a generic response or an echoed organization counts as the server's reply.
		SolarNetControlProtocol snc = controlSession(login(carrier, "Rename Co"), new SolarNetControlPacketHandler() {
			@Override
			public void handlePacket(MsgResponse msg) {
				answers.add(msg);
			}

			@Override
			public void createOrganization(MsgCreateOrganization msg) {
				answers.add(msg);
			}
		});
		MsgCreateOrganization rename = new MsgCreateOrganization();
		rename.id = own.id.toString();
		rename.name = "Taken Co";
		rename.enabled = true;
		snc.sendMessage(rename);
		// The reply only proves the request was handled; the name must still map to the very same
		// Taken Co object.
		assertNotNull(answers.poll(20, TimeUnit.SECONDS));
		assertSame(taken, SolarNetServer.getOrganizationByName("Taken Co"));
		carrier.dispose();
	}
}
