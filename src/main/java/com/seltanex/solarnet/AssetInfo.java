/*
 * Holds the settings every kind of unit shares and saves them through the server's Morphia
 * datastore. Subclasses supply the document and its ID, and hook into loading through
 * childPostLoad, which Morphia reaches via postLoad. ensureDependentDataStructures links a unit to
 * its own AssetData document the first time it is needed. copyInto flattens the settings into a
 * UnitData message for clients.
 */
package com.seltanex.solarnet;

import com.seltanex.controlcenter.UnitData;
import com.seltanex.util.GpsPosition;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.PostLoad;

/**
 * The persisted settings of a unit; each kind of unit stores its own subclass, with its own ID.
 */
public abstract class AssetInfo {
	public String name;
	public String description;
	public String address;
	public String connectionType;
	public String password;
	public String organizationID;
	public String solarcommID;
	public String factorySerialNumber;
	public String ntcipTransportType;
	public String manufacturer;
	public String model;
	public String version;
	public String mockUnitType;
	public boolean active;
	public boolean deleted;
	public boolean fixedLocation;
	public GpsPosition locationOverride;
	public ObjectId assetDataID;
	public long initializationDate;
	public long serviceRenewalDate;
	public long servicePeriod;
	public int signType;

	/**
	 * Saves through the shared datastore, so the document written is the concrete subclass with
	 * its own ID.
	 */
	public void save() {
		SolarNetServer.getMorphiaDS().save(this);
	}

	/**
	 * Morphia calls this after it fills the fields from the database; it only forwards to
	 * childPostLoad, so subclasses override a plain method to run code after loading.
	 */
	@PostLoad
	void postLoad() {
		childPostLoad();
	}

	/** Runs after the info is read from the database. */
	protected void childPostLoad() {
	}

	/** Creates the unit's AssetData when it has none yet. */
	public void ensureDependentDataStructures() {
		if (assetDataID == null) {
			AssetData d = new AssetData();
			// The AssetData is saved first so Morphia assigns its id; only then can assetDataID
			// point at it and this info be saved with the link.
			SolarNetServer.getMorphiaDS().save(d);
			assetDataID = d.id;
			save();
		}
	}

	public void copyInto(UnitData d) {
		d.id = name;
		d.description = description;
		d.connectionType = connectionType;
		d.connectionAddress = address;
		d.password = password;
		d.active = active;
		d.deleted = deleted;
		d.fixedLocation = fixedLocation;
		// With no override both coordinates are set to -50000, which lies outside the range of any
		// latitude or longitude.
		d.latitudeOverride = locationOverride != null ? locationOverride.lat : -50000;
		d.longitudeOverride = locationOverride != null ? locationOverride.lon : -50000;
		d.solarcommID = solarcommID;
		d.factorySerialNumber = factorySerialNumber;
		d.ntcipTransportType = ntcipTransportType;
		d.manufacturer = manufacturer;
		d.model = model;
		d.version = version;
		d.mockUnitType = mockUnitType;
		d.initializationDate = initializationDate;
		d.serviceRenewalDate = serviceRenewalDate;
		d.servicePeriod = servicePeriod;
		d.signType = signType;
	}
}
