/*
 * Stores dated battery-voltage readings per unit in MongoDB through Morphia and reads them back by
 * unit and time. Every static query reads from the primary, so a value written by save is visible
 * to it. save waits for write concern W2, which means acknowledgement from two replica-set
 * members. Timestamps go in and come out as epoch milliseconds but are kept as Date.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;

import java.util.ArrayList;
import java.util.Date;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.query.Query;
import org.mongodb.morphia.utils.IndexType;

/**
 * The compound index on unitID plus descending date serves each query below, since each filters on
 * unitID and then matches or sorts by date.
 */
@Entity(noClassnameStored=true)
@Indexes(
	@Index(fields={@Field("unitID"),@Field(value="date",type=IndexType.DESC)})
	)
public final class HistoricalBatteryVoltage
{
	public static final HistoricalBatteryVoltage[] NULL_ARRAY = new HistoricalBatteryVoltage[0];
	
	private static final String LOG_ID = "BATTERY_HISTORY";
	
	@Id
	public ObjectId id;
	
	public HistoricalBatteryVoltage()
	{
		
	}
	
	// id here is the unit ID, not the document id; date is epoch milliseconds wrapped into a Date.
	public HistoricalBatteryVoltage(String id, long date, double volts)
	{
		unitID = id;
		this.date = new Date(date);
		reading = volts;
	}
	
	// fields
	
	public String unitID;
	public Date date;
	public double reading;
	
	// statics
	
	public static HistoricalBatteryVoltage[] getReadings(String unitID, long cutoff)
	{
		// Returns readings for unitID with date at or after cutoff (inclusive), oldest first, or
		// an empty array when none match.
		ArrayList<HistoricalBatteryVoltage> r = new ArrayList<>();
		Query<HistoricalBatteryVoltage> q = SolarNetServer.getMorphiaDS().createQuery(HistoricalBatteryVoltage.class);
		q.useReadPreference(ReadPreference.primary());
		q.filter("unitID", unitID);
		q.filter("date >=", new Date(cutoff));
		q.order("date");

		for(HistoricalBatteryVoltage d : q.fetch())
		{
			r.add(d);
		}

		return r.toArray(NULL_ARRAY);
	}

	// Exact-match lookup that returns null when no reading has precisely this millisecond
	// timestamp.
	public static HistoricalBatteryVoltage getReport(String unitID, long date)
	{
		Query<HistoricalBatteryVoltage> q = SolarNetServer.getMorphiaDS().createQuery(HistoricalBatteryVoltage.class);
		q.useReadPreference(ReadPreference.primary());
		q.filter("unitID", unitID);
		q.filter("date", new Date(date));
		q.limit(1);

		return q.get();
	}

	public static long getDateOfMostRecentReport(String unitID)
	{
		Query<HistoricalBatteryVoltage> q = SolarNetServer.getMorphiaDS().createQuery(HistoricalBatteryVoltage.class);
		q.useReadPreference(ReadPreference.primary());
		q.filter("unitID", unitID);
		q.order("-date");
		q.limit(1);
		
		HistoricalBatteryVoltage r = q.get();
		
		// A unit with no readings yields 0, so 0 doubles as "no readings" for callers.
		if(r == null)
		{
			return 0;
		}
		
		return r.date.getTime();		
	}
	
	// functions
	
	public void save()
	{
		SolarNetServer.getMorphiaDS().save(this, WriteConcern.W2);
	}
}
