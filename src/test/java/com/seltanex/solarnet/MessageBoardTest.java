/*
 * Creates a simulated full-matrix MessageBoard through MsgCreateUnit in the test database. The
 * first test registers a RemoteConnection listener, activates the board, and expects the
 * connection, status and battery notices in that order, then sets an override message and reads it
 * back. The second test waits for the board to connect and checks that evaluating an LED failure
 * notification sends no notice.
 */
package com.seltanex.solarnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.seltanex.formats.Message;
import com.seltanex.formats.StaticString;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgUnitStatus;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** A board whose unit is simulated reaches it through its communicator once it is made active. */
public class MessageBoardTest {
	/** A simulated full-matrix board of the organization. */
	private static MessageBoard mockBoard(Organization org, String name) throws Exception {
		// The message names the organization by its id and asks for the "fullmatrix" simulated
		// unit type.
		MsgCreateUnit msg = new MsgCreateUnit();
		msg.organization = org.id.toString();
		msg.name = name;
		msg.mockUnitType = "fullmatrix";
		return MessageBoard.createOrModify(msg, false, null);
	}

	@Test
	public void mockBoardReportsToItsListenersAndShowsMessages() throws Exception {
		TestDatabase.start();
		MessageBoard mb = mockBoard(TestDatabase.organization("Mock Co"), "Mock");
		// Each poll waits up to ten seconds; a timeout yields null and fails the equality that
		// follows.
		LinkedBlockingQueue<Object> news = new LinkedBlockingQueue<Object>();
		// Only the three callbacks that feed the queue are overridden.
		mb.addListener(new RemoteConnection(new SecureProtocol()) {
			@Override
			public void unitConnectionChanged(boolean connected) {
				news.add(connected);
			}

			@Override
			public void unitStatus(MsgUnitStatus status) {
				news.add(status.status);
			}

			@Override
			public void batteryVoltage(double volts) {
				news.add(volts);
			}
		});
		mb.setActive(true);
		assertEquals(true, news.poll(10, TimeUnit.SECONDS));
		assertEquals("Normal", news.poll(10, TimeUnit.SECONDS));
		assertEquals(12.8, news.poll(10, TimeUnit.SECONDS));
		assertEquals(12.8, mb.getBatteryVoltage(false), 0);

		// An override message built from text alone has that text as its title on slot 0.
		mb.setOverrideMessage(0, new Message(new StaticString("SLOW DOWN")));
		assertEquals("SLOW DOWN", mb.getCurrentlyPlaying(0, true).getTitle());
		assertEquals("SLOW DOWN", mb.getOverrideMessage(0, true));
		assertEquals(70, mb.getTemperature(true), 0);
	}

	@Test
	public void healthyBoardSendsNoLedRecoveryNotice() throws Exception {
		TestDatabase.start();
		Organization org = TestDatabase.organization("Healthy Co");
		MessageBoard mb = mockBoard(org, "Healthy");
		mb.setActive(true);
		// Waits up to 200 rounds of 50 ms, about ten seconds, for the connection; the loop itself
		// never fails.
		for (int i = 0; i < 200 && !mb.isConnected(); i++)
			Thread.sleep(50);
		LedFailureNotification led = new LedFailureNotification();
		// The notification is tied to the organization's admin account.
		led.userAccountId = org.findUserByUsername("admin").id;
		led.evaluate(mb, true);
		// A null lastSentNotice means evaluating the healthy board sent nothing.
		assertNull(led.lastSentNotice);
	}
}
