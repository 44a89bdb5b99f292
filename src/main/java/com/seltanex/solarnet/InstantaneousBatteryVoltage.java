/*
 * Keeps short-lived battery-voltage samples per unit, stored under the one-letter field names i, d
 * and r, with the date as raw epoch milliseconds. Writers call save, readers query by unit and
 * time range, and reapOldData deletes anything older than three days so the collection stays
 * bounded. Some reads may go to the nearest replica-set member, which can lag behind writes made
 * by save.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.seltanex.info.Log;

import java.util.ArrayList;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.annotations.Property;
import org.mongodb.morphia.query.Query;
import org.mongodb.morphia.utils.IndexType;

/**
 * Two indexes on unit plus date, one descending and one ascending, cover both the newest-first
 * lookup and the oldest-first range scan.
 */
@Entity(noClassnameStored=true)
@Indexes({@Index(fields={@Field("i"),@Field(value="d",type=IndexType.DESC)}),
	  @Index(fields={@Field("i"),@Field(value="d",type=IndexType.ASC)})
	})
public class InstantaneousBatteryVoltage
{
	public static final InstantaneousBatteryVoltage[] NULL_ARRAY = new InstantaneousBatteryVoltage[0];
	
	private static final String LOG_ID = "BATTERY_HISTORY";
	
	// fields
	
	@Id
	public ObjectId id;
	
	// The Property names are the stored field names, so queries below must filter on "i", "d" and
	// "r", not on the Java names.
	@Property("i")
	public String unitID;

	@Indexed
	@Property("d")
	public long date;

	@Property("r")
	public double reading;
	
	public InstantaneousBatteryVoltage()
	{
		
	}
	
	
	public InstantaneousBatteryVoltage(String id, long date, double volts)
	{
		unitID = id;
		this.date = date;
		reading = volts;
	}
	
	// statics
	
	public static InstantaneousBatteryVoltage[] getReadings(String unitID, long cutoff, boolean primaryRequired)
	{
		ArrayList<InstantaneousBatteryVoltage> r = new ArrayList<>();
		Query<InstantaneousBatteryVoltage> q = SolarNetServer.getMorphiaDS().createQuery(InstantaneousBatteryVoltage.class);
		// nearest lets the read go to a secondary, so readings just saved may be missing unless
		// primaryRequired is true.
		q.useReadPreference(primaryRequired ? ReadPreference.primary() : ReadPreference.nearest());
		q.filter("i", unitID);
		// Inclusive lower bound; results come back oldest first.
		q.filter("d >=", cutoff);
		q.order("d");

		for(InstantaneousBatteryVoltage d : q.fetch())
		{
			r.add(d);
		}

		return r.toArray(NULL_ARRAY);
	}


	public static InstantaneousBatteryVoltage getReport(String unitID, long date)
	{
		Query<InstantaneousBatteryVoltage> q = SolarNetServer.getMorphiaDS().createQuery(InstantaneousBatteryVoltage.class);
		q.useReadPreference(ReadPreference.primary());
		q.filter("i", unitID);
		q.filter("d", date);
		q.limit(1);

		return q.get();
	}

	public static long getDateOfMostRecentReport(String unitID)
	{
		Query<InstantaneousBatteryVoltage> q = SolarNetServer.getMorphiaDS().createQuery(InstantaneousBatteryVoltage.class);
		q.useReadPreference(ReadPreference.primary());
		q.filter("i", unitID);
		q.order("-d");
		q.limit(1);
		
		InstantaneousBatteryVoltage r = q.get();
		
		// Returns 0 when the unit has no readings.
		if(r == null)
		{
			return 0;
		}
		
		return r.date;		
	}
	
	public static double[] getMinAndMaxReadings(String unitID, long date)
	{
		Query<InstantaneousBatteryVoltage> query = SolarNetServer.getMorphiaDS().createQuery(InstantaneousBatteryVoltage.class);
		query.filter("i", unitID);
		query.filter("d >=", date);
		query.useReadPreference(ReadPreference.nearest());
				
		// min starts high and max starts low so the first accepted reading replaces each; if no
		// reading is accepted the result is {1000, 0}.
		double min = 1000;
		double max = 0;
			
		for(InstantaneousBatteryVoltage b:query.fetch())
		{
			// Only readings below 40 can become the max, and only readings above 6 can become the
			// min. Example: readings 5, 12.4, 13.1 and 45 give min 12.4 and max 13.1.
			if (b.reading>max && b.reading<40)
			{
				max=b.reading;
			}
					
			if (b.reading<min && b.reading>6)
			{
				min=b.reading;
			}
		}
				
		return new double[] {min,max};
	}
	
	// functions
	
	public void save()
	{
		SolarNetServer.getMorphiaDS().save(this, WriteConcern.ACKNOWLEDGED);
	}

	// Deletes readings older than three days.
	static public void reapOldData()
	{
		// Three days in milliseconds is 1000*60*60*24*3 = 259,200,000, which fits in an int before
		// it is widened for the subtraction.
		final long reap_date = System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 3;

		Log.info(LOG_ID, "Reaping Instaneous Battery Voltage Data older than %tc", reap_date);

		Query<InstantaneousBatteryVoltage> query = SolarNetServer.getMorphiaDS().createQuery(InstantaneousBatteryVoltage.class);
		// No unit filter is applied, so this deletes old samples for every unit.
		query.filter("d <", reap_date);
		SolarNetServer.getMorphiaDS().delete(query); 
		Log.info(LOG_ID, "Done reading Instantaneous Battery Voltage data.");
	}
}
