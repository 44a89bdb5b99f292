/*
 * Persists each sensor report from a unit as one MongoDB document through Morphia and converts it
 * to and from SensorLogDataPoint. The constructor copies a data point in, turning its millisecond
 * timestamp into a Date, and copyInto or toDataPoint copies the values back out. The static
 * queries find a unit's newest report time and all of its reports from a given time onward. The
 * two compound indexes on unitID and date, one descending and one ascending, match the
 * newest-first lookup and the oldest-first range query.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.controlconsole.SensorLogDataPoint;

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

@Entity(noClassnameStored = true)
@Indexes({
	@Index(fields = {@Field("unitID"), @Field(value = "date", type = IndexType.DESC)}),
	@Index(fields = {@Field("unitID"), @Field(value = "date", type = IndexType.ASC)})
})
public class SensorLogData
{
	// Left null on new reports; the driver assigns an ObjectId on save.
	@Id
	ObjectId       id;
	
	public Date    date;
	public String  unitID;
	public int     batteryMilliVolts;
	public int     batteryMilliAmps;
	public int     solarMilliVolts;
	// Receives the data point's solarMilliAmps unchanged, so it holds the same unit.
	public int     solarAmps;
	public int     photocell;
	public int     temperature;
	public int     batteryDiscrepancyMilliVolts;
	public int     sign0On;	
	public int     sign0Failsafe;	
	public int     sign1On;	
	public int     sign1Failsafe;
	public int     sign0FailedPixelCount;
	public int     sign0FailedModuleCount;
	public int     sign0MinBitrate;
	public int     sign0MaxBitrate;
	public int     sign1MinBitrate;
	public int     sign1MaxBitrate;
	public int     sign1FailedPixelCount;
	public int     sign1FailedModuleCount;
	
	// No-argument constructor lets Morphia build instances when loading documents.
	public SensorLogData()
	{
	}

	// id becomes unitID, not the document id; d.date is epoch milliseconds.
	public SensorLogData(String id, SensorLogDataPoint d)
	{
		this.unitID = id;
		this.date = new Date(d.date);
		this.batteryMilliVolts = d.batteryMilliVolts;
		this.batteryMilliAmps = d.batteryMilliAmps;
		this.solarMilliVolts = d.solarMilliVolts;
		this.solarAmps = d.solarMilliAmps;
		this.photocell = d.photocell;
		this.temperature = d.temperature;
		this.batteryDiscrepancyMilliVolts = d.batteryDiscrepancyMilliVolts;
		this.sign0On = d.sign0On;
		this.sign0Failsafe = d.sign0Failsafe;
		this.sign1On = d.sign1On;
		this.sign1Failsafe = d.sign1Failsafe;
		this.sign0FailedPixelCount = d.sign0FailedPixelCount;
		this.sign0FailedModuleCount = d.sign0FailedModuleCount;
		this.sign0MinBitrate = d.sign0MinBitrate;
		this.sign0MaxBitrate = d.sign0MaxBitrate;
		this.sign1MinBitrate = d.sign1MinBitrate;
		this.sign1MaxBitrate = d.sign1MaxBitrate;
		this.sign1FailedPixelCount = d.sign1FailedPixelCount;
		this.sign1FailedModuleCount = d.sign1FailedModuleCount;	
	}
	
	// unitID is not copied, since SensorLogDataPoint gets no unit here; date must be non-null.
	public void copyInto(SensorLogDataPoint other)
	{
		other.date = this.date.getTime();
		other.batteryMilliVolts = this.batteryMilliVolts;
		other.batteryMilliAmps = this.batteryMilliAmps;
		other.solarMilliVolts = this.solarMilliVolts;
		other.solarMilliAmps = this.solarAmps;
		other.photocell = this.photocell;
		other.temperature = this.temperature;
		other.batteryDiscrepancyMilliVolts = this.batteryDiscrepancyMilliVolts;
		other.sign0On = this.sign0On;
		other.sign0Failsafe = this.sign0Failsafe;
		other.sign1On = this.sign1On;
		other.sign1Failsafe = this.sign1Failsafe;
		other.sign0FailedPixelCount = this.sign0FailedPixelCount;
		other.sign0FailedModuleCount = this.sign0FailedModuleCount;
		other.sign0MinBitrate = this.sign0MinBitrate;
		other.sign0MaxBitrate = this.sign0MaxBitrate;
		other.sign1MinBitrate = this.sign1MinBitrate;
		other.sign1MaxBitrate = this.sign1MaxBitrate;
		other.sign1FailedPixelCount = this.sign1FailedPixelCount;
		other.sign1FailedModuleCount = this.sign1FailedModuleCount;
	}
	
	public SensorLogDataPoint toDataPoint()
	{
		SensorLogDataPoint d = new SensorLogDataPoint();
		copyInto(d);
		return d;
	}
	
	// Sorts by date descending and takes one document; returns epoch milliseconds, or 0 when the
	// unit has no reports.
	public static long getDateOfMostRecentReport(String unitID)
	{
		Query<SensorLogData> q = SolarNetServer.getMorphiaDS().createQuery(SensorLogData.class);
		q.useReadPreference(ReadPreference.primary());
		q.filter("unitID", unitID);
		q.order("-date");
		q.limit(1);
		SensorLogData r = q.get();
		if (r == null)
		{
			return 0;
		}
		
		return r.date.getTime();
	}
	
	// The lower bound is inclusive: with date 1000, a report at 1000 ms is included; results come
	// oldest first, and the list is empty when nothing matches.
	public static ArrayList<SensorLogData> getReports(String unitID, long date)
	{
		ArrayList<SensorLogData> r = new ArrayList<SensorLogData>();
		
		Query<SensorLogData> q = SolarNetServer.getMorphiaDS().createQuery(SensorLogData.class);
		q.useReadPreference(ReadPreference.primary());
		q.filter("unitID", unitID);
		q.filter("date >=", new Date(date));
		q.order("date");
		for(SensorLogData d : q.fetch())
		{
			r.add(d);
		}

		return r;
	}
}
