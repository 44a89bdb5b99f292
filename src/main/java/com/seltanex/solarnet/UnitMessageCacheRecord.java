package com.seltanex.solarnet;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * The messages the server keeps for a unit. Mapped for the database; nothing records it yet.
 */
@Entity(noClassnameStored = true)
public class UnitMessageCacheRecord {
	/**
	 * The sole mapped field, an ObjectId Morphia generates when unset.
	 */
	@Id public ObjectId id;
}
