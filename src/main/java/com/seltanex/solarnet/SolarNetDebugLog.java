/*
 * Stores one debug log session per document and deletes the old ones. The client's InetAddress is
 * transient, so Morphia never maps it: storeAddress copies it to the address text before each
 * save, and loadAddress rebuilds it from that text after each load.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.annotations.PostLoad;
import org.mongodb.morphia.annotations.PrePersist;
import org.mongodb.morphia.annotations.Transient;

/**
 * The debug log a Command Center session sends; its lines are SolarNetDebugLogLines. The
 * client's address is stored as text.
 */
@Entity(noClassnameStored = true)
public class SolarNetDebugLog {
	private static final String LOG_ID = "DEBUG_LOG";
	/**
	 * Thirty days in milliseconds is 2,592,000,000, too big for an int, hence the long factors;
	 * SolarNetDebugLogLine reaps its lines with this same span.
	 */
	static final long KEEP = 30L * 86400000L;

	@Id public ObjectId id;
	public String orgName;
	public String username;
	@Indexed public long dateStarted;
	public long dateFinished;
	public String address;
	@Transient public InetAddress clientAddress;

	@PrePersist
	void storeAddress() {
		address = clientAddress != null ? clientAddress.getHostAddress() : null;
	}

	@PostLoad
	void loadAddress() {
		try {
			// On UnknownHostException only a warning is logged, and clientAddress keeps its
			// previous value, which is null on a freshly loaded object.
			clientAddress = address != null ? InetAddress.getByName(address) : null;
		} catch (UnknownHostException ex) {
			Log.warn(LOG_ID, ex);
		}
	}

	public void save() {
		SolarNetServer.getMorphiaDS().save(this);
	}

	/** Deletes the logs started over 30 days ago. */
	public static void reapOldLogs() {
		Log.info(LOG_ID, "Reaping debug logs older than 30 days");
		// A log whose dateStarted is exactly on the cutoff is kept, because the filter is strictly
		// less than.
		SolarNetServer.getMorphiaDS().delete(SolarNetServer.getMorphiaDS().createQuery(SolarNetDebugLog.class).filter("dateStarted <", System.currentTimeMillis() - KEEP));
	}
}
