package com.seltanex.solarnet;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * A reboot a unit made to recover. Mapped for the database; nothing records it yet.
 */
@Entity(noClassnameStored = true)
public class RecoveryRebootEvent {
	/**
	 * Only the ID is mapped; the record has no other field.
	 */
	@Id public ObjectId id;
}
