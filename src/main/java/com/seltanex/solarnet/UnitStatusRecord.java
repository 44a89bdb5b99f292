package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * The last status line and colour reported for a unit.
 */
@Entity(noClassnameStored = true)
public class UnitStatusRecord {
	@Id public String unitID;
	public String status;
	public int colorCode;
	public long date;

	/** Stores the status; true when it differs from the one stored before. */
	public static boolean recordStatus(String unitID, String status, int colorCode) {
		UnitStatusRecord r = SolarNetServer.getMorphiaDS().get(UnitStatusRecord.class, unitID);
		// status must be non-null. An unchanged status and colour leave the stored record and its
		// date untouched.
		if (r != null && colorCode == r.colorCode && status.equals(r.status))
			return false;
		// The new record replaces the old one under the same id, with a fresh date.
		r = new UnitStatusRecord();
		r.unitID = unitID;
		r.status = status;
		r.colorCode = colorCode;
		r.date = System.currentTimeMillis();
		SolarNetServer.getMorphiaDS().save(r);
		return true;
	}
}
