/*
 * Keeps at most one stored explanation per asset of why it may have lost contact, because the
 * asset ID is the document id; save overwrites the previous record.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.query.Query;

// Stores the record of a possible reason why a unit lost communication.

@Entity(noClassnameStored=true)
public class LostConnectionRecord
{
	@Id
	public String assetID;
	
	/**
	 * Values for the cause field.
	 */
	public static final int CAUSE_UNKNOWN = 0;
	public static final int CAUSE_CELL = 1;
	public static final int CAUSE_LOW_BATTERY = 2;
	public static final int CAUSE_TURNED_OFF = 3;
	
	public int cause;
	public long date;
	public String explanation;

	// Manager functions
	
	public void save()
	{
		SolarNetServer.getMorphiaDS().save(this);
	}

	public void delete()
	{
		SolarNetServer.getMorphiaDS().delete(this);
	}
	
	public static LostConnectionRecord getRecord(String unitID, boolean masterRequired)
	{
		Query<LostConnectionRecord> query = SolarNetServer.getMorphiaDS().createQuery(LostConnectionRecord.class);
		query.filter("_id =", unitID);
		// nearest may return a stale or missing record just after save, and masterRequired forces
		// a read from the primary. Returns null when no record exists.
		query.useReadPreference(masterRequired ? ReadPreference.primary() : ReadPreference.nearest());
		return query.get();
	}

}
