/*
 * Drives the server's SolarTrak monitor by writing InterchangeMessage records into the interchange
 * database. report() then waits until the server has marked the right number of them processed. A
 * new message board must get a unit and an interchange report under its serial. An arrowboard
 * reloaded from the database must still take later pattern updates and remain the object found by
 * its serial. An energy reading without solar values must report zero solar current.
 */
package com.seltanex.solarnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.seltanex.protocols.secure.SecureProtocol;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** Units that SolarTrak reports in the interchange database, as the server's monitor takes them in. */
public class SolarTrakMonitorTest {
	@BeforeClass
	public static void server() throws Exception {
		TestDatabase.startServer();
		// The SolarTech organization is created only when getSolarTechOrganization returns null.
		if (SolarNetServer.getSolarTechOrganization() == null)
			TestDatabase.organization("SolarTech");
	}

	/** Puts SolarTrak's message for the unit in the interchange database and waits until the server has processed it. */
	private static void report(String serial, boolean messageBoard, int pattern, int processed) throws InterruptedException {
		InterchangeMessage m = new InterchangeMessage();
		m.serial = serial;
		m.address = "127.0.0.2";
		// The timestamp is in seconds, kept as a double so milliseconds survive.
		m.timestamp = System.currentTimeMillis() / 1000.0;
		m.messageboard = messageBoard;
		m.is_arrowboard = !messageBoard;
		if (!messageBoard) {
			m.arrowboard = new InterchangeMessage.Arrowboard();
			m.arrowboard.valid = true;
			m.arrowboard.arrow = pattern;
		}
		SolarTrakMonitor.interchangeMorphiaDS.save(m);
		// Polls every 100 ms for up to 30 s; the assertion fails the test once the deadline
		// passes.
		for (long end = System.currentTimeMillis() + 30000; SolarNetServer.getMorphiaDS().createQuery(InterchangeMessage.class)
				.filter("serial =", serial).filter("solarnet_processed =", true).count() < processed; Thread.sleep(100))
			assertTrue(serial + "'s message was not processed", System.currentTimeMillis() < end);
	}

	@Test
	public void newBoardsAreReportedAndKeptUnderTheirSerialAfterARestart() throws Exception {
		report("MB-22", true, 0, 1);
		Asset mb = SolarNetServer.unitsBySolarCommID.get("MB-22");
		// The board's report is stored under the unit's database id and must carry the serial.
		UnitReportMessage r = SolarTrakMonitor.interchangeMorphiaDS.get(UnitReportMessage.class, mb.getMongoID());
		assertNotNull("no interchange report for the new message board", r);
		assertEquals("MB-22", r.serial);

		report("AB-22", false, ArrowBoard.PATTERN_FLASHING_DOUBLE_ARROW, 1);
		// the server starts again: its maps lose the board, and the start loads it from the database
		SolarNetServer.units.remove("AB-22");
		SolarNetServer.arrowboards.remove("AB-22");
		SolarNetServer.unitsBySolarCommID.remove("AB-22");
		// Refills the maps from the database, so the board below is a freshly loaded object.
		ArrowBoard.loadUnits();
		ArrowBoard loaded = SolarNetServer.arrowboards.get("AB-22");
		LinkedBlockingQueue<Integer> patterns = new LinkedBlockingQueue<Integer>();
		// The listener sits on an unconnected session and overrides only the pattern callback.
		loaded.addListener(new RemoteConnection(new SecureProtocol()) {
			@Override
			public void arrowboardPattern(int pattern) {
				patterns.add(pattern);
			}
		});
		// Two, because the first AB-22 message is already marked processed.
		report("AB-22", false, ArrowBoard.PATTERN_MOVING_RIGHT_CHEVRON, 2);
		// report has already waited for processing, so a short poll suffices.
		assertEquals(Integer.valueOf(ArrowBoard.PATTERN_MOVING_RIGHT_CHEVRON), patterns.poll(1, TimeUnit.SECONDS));
		// The same object proves the update went to the loaded board rather than a new one.
		assertSame(loaded, SolarNetServer.getAssetBySolarCommID("AB-22"));
	}

	@Test
	public void nightTimeSolarReadingGivesNoCurrent() throws Exception {
		// Creates the arrowboard first, so the listener can be attached.
		report("AB-23", false, ArrowBoard.PATTERN_FLASHING_DOUBLE_ARROW, 1);
		LinkedBlockingQueue<Double> amps = new LinkedBlockingQueue<Double>();
		SolarNetServer.arrowboards.get("AB-23").addListener(new RemoteConnection(new SecureProtocol()) {
			@Override
			public void energyData(double batteryVoltage, double ampsConsumed, double solarVoltage, double solarAmperage) {
				amps.add(solarAmperage);
			}
		});
		// Saved without report() because the test waits on the listener instead of the processed
		// flag. Only battery values are set besides has_ems.
		InterchangeMessage m = new InterchangeMessage();
		m.serial = "AB-23";
		m.address = "127.0.0.2";
		m.timestamp = System.currentTimeMillis() / 1000.0;
		m.is_arrowboard = true;
		m.arrowboard = new InterchangeMessage.Arrowboard();
		m.arrowboard.valid = true;
		m.arrowboard.has_ems = true;
		m.arrowboard.battery_voltage = 12;
		m.arrowboard.battery_wattage = 24;
		SolarTrakMonitor.interchangeMorphiaDS.save(m);
		// Waits up to 30 s for the energy callback; its solar amperage must be 0.
		assertEquals(Double.valueOf(0), amps.poll(30, TimeUnit.SECONDS));
	}
}
