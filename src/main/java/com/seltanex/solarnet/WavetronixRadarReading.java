package com.seltanex.solarnet;

import com.seltanex.info.Log;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.query.Query;
import org.mongodb.morphia.utils.IndexType;

/**
 * The compound index with date descending matches the "-date" ordering used in the queries below.
 */
@Entity
@Indexes(
	@Index(fields={@Field(value="unitID"), @Field(value="date", type=IndexType.DESC)})
)
public class WavetronixRadarReading extends ItsSensorReading {

	private static final WavetronixRadarReading[] NULL_ARRAY = new WavetronixRadarReading[0];

	private static final String LOG_ID = "WavetronixRadarReading";

	@Id
	ObjectId id;

	public String unitID;	//MongoID of the unit that reported this reading.
	
	//Lane is not recieved from the Avian, but is given by SolarNet
	// So it is defaulted to 0 (null would make more sense but we are using primitives)
	int lane = 0;
	
    /**
     * Time period, in seconds, over which samples have been collected
     * for calculating summary reported in this message.
     */
    public int	timePeriod;
    
    /** 
     * Average of the individual vehicle speed measurements as reported by the radar,
     * in kilometers per hour. Note the measure only includes speed data
     * from those vehicles whose length falls between 0 and 15 meters.
     */
    public int average;

    /** Count of vehicles used in compiling these measurements. */
    public int count;
    
    /**
     * 85th-percentile speed as reported by the roadside unit.
     * This is the speed at which 85 percent of the vehicle population
     * is traveling equal to or less than.
     */
    public int eightyFiveSpeed;
    
    /** Volume, in vehicles per hour. */
    public int volume;
    
    /** Occupancy level of lane. 0 through 1024. Does not necessarily equal percent. */
    public double averageOccupancy;
    
    /** Time between the departure of one vehicle and the arrival of the next,
     * averaged over all samples.
     */
    public double gap;
    
    /** Lane coupled or Lane validation, depending on the type of sensor message. 
    * (Labeled as such in WTX Manual v3 under 7.8.3)
    */
    public boolean isLane;
    
	/**
	 * Number of vehicles from this sample that were of length 0-15.7 feet.
	 */
	public int class1Count;

	/**
	 * Number of vehicles from this sample that were longer than 15.7 and up to 28.1 feet.
	 */
	public int class2Count;

	/**
	 * Number of vehicles from this sample that were longer than 28.1 and up to 43.9 feet.
	 */
	public int class3Count;

	/**
	 * Number of vehicles from this sample that were over 43.9 feet.
	 */
	public int class4Count;
	
	@Override
	public double getValue() {
		// The average speed is the value this sensor reports to generic ItsSensorReading
		// consumers.
		return average;
	}	
	
    
    public void save() {
    	SolarNetServer.getMorphiaDS().save(this);
    }
    
    
    public static WavetronixRadarReading getMostRecentReading(String unitID)
    {
		Query<WavetronixRadarReading> query = SolarNetServer.getMorphiaDS().createQuery(WavetronixRadarReading.class);
		query.filter("unitID =", unitID);
		// Newest reading first. With limit(1) this returns the latest reading, or null when the
		// unit has none.
		query.order("-date");
    	query.limit(1);
		return query.get();
    }
    
    public static WavetronixRadarReading[] getRange(String unitID, long startDate, long stopDate)
    {
		Query<WavetronixRadarReading> query = SolarNetServer.getMorphiaDS().createQuery(WavetronixRadarReading.class);
		query.filter("unitID =", unitID);
		// Both bounds are inclusive and are in the same millisecond time base as date. Results
		// come newest first.
		query.filter("date >=", startDate);
		query.filter("date <=", stopDate);
		query.order("-date");
		return query.asList().toArray(NULL_ARRAY);
    }
    
    public static void reapOldData() {
    	// Keep the last 14 days of readings.
    	long reap_date = System.currentTimeMillis() - 14L*24*60*60*1000;
    	Log.info(LOG_ID, "Reaping wavetronix radar data older than %tc", reap_date);
    	
    	Query<WavetronixRadarReading> query = SolarNetServer.getMorphiaDS().createQuery(WavetronixRadarReading.class);
		query.filter("date <", reap_date);
		// Deletes across all units in one query. Every reading dated before the cutoff is removed,
		// whatever unit it came from.
		SolarNetServer.getMorphiaDS().delete(query);
		
		Log.info(LOG_ID, "Done reaping wavetronix radar data.");
    }
    
    @Override
    public String toString() {
    	// Only the first six values fill the format. The arguments after volume are ignored by
    	// String.format.
    	return String.format("{%s: (%tc)/%d, [%d] %d / %d / %d}", 
    		unitID, date, timePeriod, count, average, 
    		count, 
    		eightyFiveSpeed,
    		volume, averageOccupancy, gap, isLane, 
    		class1Count, class1Count, class1Count, class1Count
    		
		);
    }
    
}
