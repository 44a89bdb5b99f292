/*
 * Holds one unit's latest battery, solar and consumption readings and its GPS position as a
 * database document keyed by a generated ObjectId, which AssetInfo links through assetDataID.
 */
package com.seltanex.solarnet;

import com.seltanex.util.GpsPosition;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * The last power and position readings of a unit.
 */
@Entity(noClassnameStored = true)
public class AssetData {
	@Id public ObjectId id;
	public double batteryVoltage;
	public long batteryVoltageTime;
	public double ampsConsumed;
	public double solarVoltage;
	public double solarAmperage;
	public double projectedRuntime = -1;
	public GpsPosition currentPosition;
}
