package com.seltanex.solarnet;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * A released software version (tag "TRAFIX" for signs) and whether upgrading past it matters.
 */
@Entity(noClassnameStored = true)
public class Upgrade {
	@Id public ObjectId id;
	public String tag;
	public String version;
	public long releaseDate;
	/**
	 * The two flags are independent; a version may set either, both or neither.
	 */
	public boolean critical;
	public boolean important;
}
