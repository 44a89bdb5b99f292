package com.seltanex.solarnet;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * The message list of one of a unit's libraries. Mapped for the database; nothing records it yet.
 */
@Entity(noClassnameStored = true)
public class UnitLibraryMessageList {
	/**
	 * Only the key is mapped; Morphia assigns it on save when empty.
	 */
	@Id public ObjectId id;
}
