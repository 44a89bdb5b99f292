package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgAntennaHistory;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;

/**
 * A unit's cellular and GPS signal at one time, as SolarTrak reported it.
 */
@Entity(noClassnameStored = true)
public class AntennaData extends MsgAntennaHistory.AntennaData {
	private static final String LOG_ID = "ANTENNA";
	/**
	 * 30 days in milliseconds, to match the millisecond timestamp.
	 */
	private static final long KEEP = 30L * 86400000L;

	@Id public ObjectId id;
	/**
	 * Indexed for lookups by unit.
	 */
	@Indexed public String unitID;

	public AntennaData() {
	}

	/** The timestamp is in seconds, as SolarTrak sends it. */
	public AntennaData(String unitID, double timestamp, int satellites, int gpsStrength, int wanRssi) {
		this.unitID = unitID;
		// Seconds to milliseconds, truncated: 1.5 becomes 1500.
		this.timestamp = (long) (timestamp * 1000);
		gpsSatelliteCount = satellites;
		this.gpsStrength = gpsStrength;
		wanRSSI = wanRssi;
	}

	public void save() {
		SolarNetServer.getMorphiaDS().save(this);
	}

	/** Deletes readings older than 30 days. */
	public static void reapOldData() {
		Log.info(LOG_ID, "Reaping antenna data older than 30 days");
		// One query removes the old readings of every unit.
		SolarNetServer.getMorphiaDS().delete(SolarNetServer.getMorphiaDS().createQuery(AntennaData.class).filter("timestamp <", System.currentTimeMillis() - KEEP));
	}
}
