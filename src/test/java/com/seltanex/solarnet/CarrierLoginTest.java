package com.seltanex.solarnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.seltanex.net.ConnectionManager;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.CarrierProtocol;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgGetUnitList;
import com.seltanex.protocols.solarnetcontrol.MsgUnitList;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.solarnet.messages.MsgLoginResponse;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** A Command Center client logs in to the server's carrier port (TLS) and uses its SolarNet session. */
public class CarrierLoginTest {
	@BeforeClass
	public static void server() throws Exception {
		TestDatabase.start();
		Organization org = TestDatabase.organization("Carrier Co");
		MsgCreateUnit unit = new MsgCreateUnit();
		unit.organization = org.id.toString();
		unit.name = "Bridge";
		unit.connectionAddress = "127.0.0.1:9";
		unit.active = true;
		MessageBoard.createOrModify(unit, false, null);
		TestDatabase.startServer();
	}

	private static ConnectionManagerConnection connect() throws Exception {
		ConnectionManager cm = new ConnectionManager("127.0.0.1", 5, null, false);
		cm.connect(null);
		return cm.getConnection(2006);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		ConnectionManagerConnection c = connect();
		MsgLoginResponse r = new CarrierProtocol().authenticate("carrier co", "admin", "nope", "test", c.getInputStream(), c.getOutputStream());
		assertFalse(r.success);
		assertNotNull(r.explanation);
	}

	@Test
	public void loggedInClientListsItsUnits() throws Exception {
		ConnectionManagerConnection c = connect();
		CarrierProtocol carrier = new CarrierProtocol();
		MsgLoginResponse r = carrier.authenticate("Carrier Co", "admin", "pw", "test", c.getInputStream(), c.getOutputStream());
		assertTrue(r.explanation, r.success);
		assertEquals("admin", r.account.username);

		carrier.connect(c);
		carrier.start();
		CarrierControlProtocol control = new CarrierControlProtocol(carrier, false);
		control.start();
		SecureProtocol session = new SecureProtocol();
		SolarNetControlProtocol snc = new SolarNetControlProtocol(session, 4);
		LinkedBlockingQueue<MsgUnitList> lists = new LinkedBlockingQueue<MsgUnitList>();
		snc.addListener(new SolarNetControlPacketHandler() {
			@Override
			public void unitList(MsgUnitList msg) {
				lists.add(msg);
			}
		});
		session.setSolarNetControlProtocol(snc);
		control.registerChannel(session, null);
		new Thread(session::run).start();
		snc.sendMessage(new MsgGetUnitList());
		MsgUnitList list = lists.poll(20, TimeUnit.SECONDS);
		assertEquals(1, list.units.length);
		assertEquals("Bridge", list.units[0].name);
		carrier.dispose();
	}
}
