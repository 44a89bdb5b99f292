package com.seltanex.solarnet;

import com.seltanex.info.Log;

import java.util.List;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexes;

/**
 * One reading of a SmartZone sensor (a radar's speed, a thermometer's temperature), kept for a
 * week for the scenarios and the sensor history.
 */
@Entity(noClassnameStored = true)
@Indexes(@Index(fields = { @Field("sensorID"), @Field("date") }))
public class TransientRadarReading {
	private static final String LOG_ID = "SENSORS";
	// 7 days in milliseconds: 7 × 86,400,000 = 604,800,000.
	private static final long KEEP = 7L * 86400000L;

	@Id public ObjectId id;
	public String sensorID;
	public long date;
	public double value;

	public TransientRadarReading() {
	}

	// The caller supplies date; it is not stamped here.
	public TransientRadarReading(String sensorID, long date, double value) {
		this.sensorID = sensorID;
		this.date = date;
		this.value = value;
	}

	public void save() {
		SolarNetServer.getMorphiaDS().save(this);
	}

	/** The sensor's readings from start to end, oldest first. */
	public static List<TransientRadarReading> getReadings(String sensorID, long start, long end) {
		// Both bounds are inclusive. The (sensorID, date) index matches this filter and the
		// ascending order.
		return SolarNetServer.getMorphiaDS().createQuery(TransientRadarReading.class).filter("sensorID =", sensorID).filter("date >=", start).filter("date <=", end).order("date").asList();
	}

	/** Deletes readings older than a week. */
	public static void reapOldData() {
		Log.info(LOG_ID, "Reaping sensor readings older than a week");
		// Deletes by date across all sensors at once.
		SolarNetServer.getMorphiaDS().delete(SolarNetServer.getMorphiaDS().createQuery(TransientRadarReading.class).filter("date <", System.currentTimeMillis() - KEEP));
	}
}
