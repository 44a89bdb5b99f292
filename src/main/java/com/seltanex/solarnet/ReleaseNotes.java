package com.seltanex.solarnet;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * The release notes of a Command Center version.
 */
@Entity(noClassnameStored = true)
public class ReleaseNotes {
	@Id public ObjectId id;
	public String version;
	public String notes;
	public long date;

	/** The latest notes, or null. */
	public static ReleaseNotes getLatest() {
		// Sorted newest first by date; get() takes the first record, or null when there is none.
		return SolarNetServer.getMorphiaDS().createQuery(ReleaseNotes.class).order("-date").get();
	}
}
