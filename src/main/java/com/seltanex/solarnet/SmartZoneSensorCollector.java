package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.util.Utilities;

/**
 * Records, each minute, the readings of the SmartZone sensors on message boards (their
 * thermometers), for the scenarios and the sensor history.
 */
public class SmartZoneSensorCollector extends Thread {
	private static final String LOG_ID = "SMARTZONE_SENSORS";

	public SmartZoneSensorCollector() {
		super("SmartZoneSensorCollector");
	}

	/** The ID of a board's thermometer. */
	public static String temperatureSensorID(Asset board) {
		// For example board ID "abc" gives "abc.temp".
		return board.getMongoID() + ".temp";
	}

	/** The ID of a board's radar. */
	public static String radarSensorID(Asset board) {
		return board.getMongoID() + ".radar";
	}

	@Override
	public void run() {
		while (true) {
			// Sleeps first, so the first readings come a minute after start.
			Utilities.sleep(60000);
			// A failure in one round is logged, and the loop tries again the next minute.
			try {
				long now = System.currentTimeMillis();
				for (MessageBoard mb : SolarNetServer.getMessageBoards()) {
					double t = mb.getTemperature(false);
					// Stored only for boards that have the sensor, are active and connected, and
					// read above -1000.
					if (mb.info.smartzoneSensor && mb.isActive() && mb.isConnected() && t > -1000)
						new TransientRadarReading(temperatureSensorID(mb), now, t).save();
				}
			} catch (Exception ex) {
				Log.error(LOG_ID, ex);
			}
		}
	}
}
