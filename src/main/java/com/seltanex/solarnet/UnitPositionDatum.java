/*
 * Stores each position fix of a unit as its own document, stamped when it is constructed, and
 * deletes fixes older than ninety days. The compound index on unitID with date descending keeps
 * each unit's fixes ordered newest first.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.util.GpsPosition;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.utils.IndexType;

/**
 * One position fix of a unit, for its position history.
 */
@Entity(noClassnameStored = true)
@Indexes(@Index(fields = { @Field("unitID"), @Field(value = "date", type = IndexType.DESC) }))
public class UnitPositionDatum {
	private static final String LOG_ID = "POSITIONS";
	// Ninety days in milliseconds is 7,776,000,000, beyond int range, so both factors are long.
	private static final long KEEP = 90L * 86400000L;

	@Id public ObjectId id;
	public String unitID;
	public long date;
	public int source;
	public GpsPosition position;

	public UnitPositionDatum() {
	}

	public UnitPositionDatum(String unitID, GpsPosition position, int source) {
		this.unitID = unitID;
		this.position = position;
		this.source = source;
		// The fix is dated when the object is built, not when the position was measured;
		// reapOldPositions compares this value.
		date = System.currentTimeMillis();
	}

	public void save() {
		SolarNetServer.getMorphiaDS().save(this);
	}

	/** Deletes positions older than 90 days. */
	public static void reapOldPositions() {
		Log.info(LOG_ID, "Reaping positions older than 90 days");
		// The cutoff is strict, so a fix dated exactly 90 days ago is kept.
		SolarNetServer.getMorphiaDS().delete(SolarNetServer.getMorphiaDS().createQuery(UnitPositionDatum.class).filter("date <", System.currentTimeMillis() - KEEP));
	}
}
