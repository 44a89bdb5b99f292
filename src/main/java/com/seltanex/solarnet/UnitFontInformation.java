/*
 * Keeps the font set of one message board, keyed by the unit's ObjectId.
 */
package com.seltanex.solarnet;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * The font set a message board uses.
 */
@Entity(noClassnameStored = true)
public class UnitFontInformation {
	@Id public ObjectId unitID;
	public int fontSetId = 1;

	public static UnitFontInformation getFontInformation(ObjectId unitID) {
		// Returns null when no document exists for the unit.
		return SolarNetServer.getMorphiaDS().get(UnitFontInformation.class, unitID);
	}

	public void save() {
		SolarNetServer.getMorphiaDS().save(this);
	}
}
