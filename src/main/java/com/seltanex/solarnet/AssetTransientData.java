package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * What a unit last reported about its present state, kept under the unit's ID. -1 means unknown.
 */
@Entity(noClassnameStored = true)
public class AssetTransientData {
	@Id public String id;
	public int pattern = -1;
	public String wanState;
	public boolean connected;
	/**
	 * -1000 marks an unknown temperature, since -1 is a real reading.
	 */
	public double temperature = -1000;
	public long uptime = -1;
	public long runtime = -1;
	public boolean flashingBeaconsOn;
	/**
	 * Long.MIN_VALUE marks an unknown offset, since an offset of -1 is valid.
	 */
	public long clockOffset = Long.MIN_VALUE;
	public String softwareVersion;
	public int hardwareRevision = -1;
	public int operationalStatus;
	public boolean photocellFailed;
	public boolean ntcipStatus = true;
}
