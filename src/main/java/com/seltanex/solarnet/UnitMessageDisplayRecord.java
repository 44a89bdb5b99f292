package com.seltanex.solarnet;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * When a unit showed which message. Mapped for the database; nothing records it yet.
 */
@Entity(noClassnameStored = true)
public class UnitMessageDisplayRecord {
	/**
	 * Just the key is mapped; a null id gets an ObjectId on save.
	 */
	@Id public ObjectId id;
}
