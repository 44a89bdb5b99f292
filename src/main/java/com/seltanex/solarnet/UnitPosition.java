package com.seltanex.solarnet;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * A unit's position. Mapped for the database; nothing records it yet.
 */
@Entity(noClassnameStored = true)
public class UnitPosition {
	/**
	 * The one mapped field; Morphia creates the ObjectId if it is null.
	 */
	@Id public ObjectId id;
}
