/*
 * Stores each debug log line as its own document, linked to its log by logID and stamped with the
 * time it was built, and deletes lines past the logs' retention span.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;

/**
 * One line of a SolarNetDebugLog.
 */
@Entity(noClassnameStored = true)
public class SolarNetDebugLogLine {
	private static final String LOG_ID = "DEBUG_LOG";

	@Id public ObjectId id;
	@Indexed public ObjectId logID;
	@Indexed public long date;
	public String line;

	public SolarNetDebugLogLine() {
	}

	public SolarNetDebugLogLine(ObjectId logID, String line) {
		this.logID = logID;
		this.line = line;
		// This construction time is the value reapOldLogLines compares against the cutoff.
		date = System.currentTimeMillis();
	}

	public void save() {
		SolarNetServer.getMorphiaDS().save(this);
	}

	/** Deletes the lines older than the logs that are kept. */
	public static void reapOldLogLines() {
		Log.info(LOG_ID, "Reaping debug log lines older than 30 days");
		// Filters on each line's own date, not on its log's dateStarted, using the same KEEP as
		// SolarNetDebugLog.
		SolarNetServer.getMorphiaDS().delete(SolarNetServer.getMorphiaDS().createQuery(SolarNetDebugLogLine.class).filter("date <", System.currentTimeMillis() - SolarNetDebugLog.KEEP));
	}
}
