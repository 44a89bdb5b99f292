package com.seltanex.solarnet;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * The defaults an NTCIP board reported. Mapped for the database; nothing records it yet.
 */
@Entity(noClassnameStored = true)
public class NtcipBoardDefaultInfo {
	/**
	 * Only the ID is mapped, and no class name is stored.
	 */
	@Id public ObjectId id;
}
