package com.seltanex.solarnet;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * A published version of the terms of service (of SmartZone, or of the Command Center).
 */
@Entity(noClassnameStored = true)
public class TermsAndConditions {
	@Id public ObjectId id;
	public boolean smartzone;
	public String terms;
	public long publicationDate;

	/** The latest terms of the kind, or null. */
	public static TermsAndConditions getLatest(boolean smartzone) {
		// Picks the newest of the given kind by publicationDate. get() yields null when none of
		// that kind exists.
		return SolarNetServer.getMorphiaDS().createQuery(TermsAndConditions.class).filter("smartzone =", smartzone).order("-publicationDate").get();
	}
}
