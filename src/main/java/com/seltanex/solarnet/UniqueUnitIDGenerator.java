/*
 * Hands out increasing unit IDs from one counter document, "unitID", incremented atomically in the
 * database.
 */
package com.seltanex.solarnet;

import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * Hands out the unique IDs given to message boards, from a counter in the database.
 */
@Entity(noClassnameStored = true)
public class UniqueUnitIDGenerator {
	private static final String ID = "unitID";

	@Id public String id = ID;
	public long next = 1;

	/**
	 * Must run before nextID, which needs this document to exist; an existing counter is left
	 * untouched.
	 */
	public static void ensureDatabaseIsReady() {
		Datastore ds = SolarNetServer.getMorphiaDS();
		if (ds.get(UniqueUnitIDGenerator.class, ID) == null)
			ds.save(new UniqueUnitIDGenerator());
	}

	public static long nextID() {
		Datastore ds = SolarNetServer.getMorphiaDS();
		// findAndModify returns the document after the increment, so a stored next of 5 becomes 6,
		// and 6 - 1 = 5 is handed out.
		return ds.findAndModify(ds.createQuery(UniqueUnitIDGenerator.class).filter("_id =", ID), ds.createUpdateOperations(UniqueUnitIDGenerator.class).inc("next")).next - 1;
	}
}
