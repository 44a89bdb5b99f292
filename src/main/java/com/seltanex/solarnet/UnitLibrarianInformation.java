package com.seltanex.solarnet;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * The state of a unit's message libraries. Mapped for the database; nothing records it yet.
 */
@Entity(noClassnameStored = true)
public class UnitLibrarianInformation {
	/**
	 * The only mapped field; Morphia fills an empty ObjectId key on save.
	 */
	@Id public ObjectId id;
}
