/*
 * Copies an Asset's state into flat, plain fields keyed by the unit's Mongo id, with date marking
 * when the copy was taken.
 */
package com.seltanex.solarnet;

import com.seltanex.util.GpsPosition;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * A unit's summary, exported to the interchange database for the services outside the server.
 */
@Entity(noClassnameStored = true)
public class UnitReportMessage {
	@Id public String unitID;
	public String name;
	public String serial;
	public String organization;
	public int assetType;
	public boolean active;
	public boolean connected;
	public double batteryVoltage;
	public double latitude;
	public double longitude;
	public long date;

	public UnitReportMessage() {
	}

	public UnitReportMessage(Asset a) {
		unitID = a.getMongoID();
		name = a.getName();
		serial = a.getSolarCommID();
		// The asset's organization must be set; a null one throws NullPointerException here.
		organization = a.organization.name;
		assetType = a.getAssetTypeID();
		active = a.isActive();
		connected = a.isConnected();
		batteryVoltage = a.getBatteryVoltage(false);
		GpsPosition p = a.getPosition();
		// Without a position, latitude and longitude stay 0.0, which here cannot be told apart
		// from a real fix at 0,0.
		if (p != null) {
			latitude = p.lat;
			longitude = p.lon;
		}
		date = System.currentTimeMillis();
	}
}
