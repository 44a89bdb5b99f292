package com.seltanex.solarnet;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;

/**
 * A day over which a unit's battery did not charge or ran too low (Asset.examineDailyBatteryHealth).
 */
@Entity(noClassnameStored = true)
public class BadBatteryRecord {
	@Id public ObjectId id;
	@Indexed public String unitID;
	public long date;
	public double minVoltage;
	public double maxVoltage;

	/**
	 * Morphia uses this no-argument constructor to build loaded records.
	 */
	public BadBatteryRecord() {
	}

	public BadBatteryRecord(String unitID, double minVoltage, double maxVoltage) {
		this.unitID = unitID;
		this.minVoltage = minVoltage;
		this.maxVoltage = maxVoltage;
		// The record is dated at the moment it is made.
		date = System.currentTimeMillis();
	}

	public void save() {
		SolarNetServer.getMorphiaDS().save(this);
	}
}
