/*
 * Describes a unit's configuration for the control protocol and converts it to and from the
 * control center's UnitData. The constructor copies from UnitData and takes the organization from
 * the caller. copyInto writes the fields back into an existing UnitData, and toUnitData runs
 * copyInto on a fresh instance. The two directions are not mirror images: reassignOrganization is
 * only read from UnitData, board dimensions are only written to it, and connection status and
 * solarTrakSerialNumber are copied in neither direction. invoke routes the message to the
 * handler's createUnit method.
 */
package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.controlcenter.UnitData;
import com.seltanex.util.GpsPosition;

public class MsgCreateUnit extends SolarNetControlMessage
{
	public static final int ID = 4;

	public String id;
	public int assetType;
	public String solarTrakSerialNumber;
	public String organization;
	public String reassignOrganization; // The organization ID or null. If null, no change.
	public String name;
	public String connectionType;
	public String connectionAddress;
	public String password;
	public String description;
	public boolean active;
	public boolean deleted; // If true, this unit is marked for deletion on the
							// server.
	public int lampCount;
	public String hostID;
	public boolean fixedLocation;
	public String solarcommID;
	public String factorySerialNumber;
	public GpsPosition locationOverride;
	public String ntcipTransportType;
	public String manufacturer;
	public String model;
	public String version;
	public String mockUnitType; // null outside of MockUnit types
	
	/**
	 * Defaults to true. Neither the constructor nor copyInto touches it, and toString prints
	 * "connected" or "not connected" from it.
	 */
	public boolean currentlyConnected = true;
	public MsgUnitConnected connectionStatus;

	// Dimensions of this unit.
	public int boardWidth = -1; // in pixels.
	public int boardHeight = -1; // in pixels.
	
	public long initializationDate; // Unix time in milliseconds, UTC.
	public long serviceRenewalDate; // Unix time in milliseconds, UTC
	public long servicePeriod; // In milliseconds. Converted to days in UI.
	
	public String messageBoardType;
	
	public boolean connectionless;

	public String wan_state;

	public MsgCreateUnit()
	{
	}

	/**
	 * name comes from unitData.id and id from solarnetID. The organization argument fills
	 * organization, while the unit's own solarnetOrganization becomes reassignOrganization.
	 */
	public MsgCreateUnit(String organization, UnitData unitData)
	{
		this.id = unitData.solarnetID;
		this.organization = organization;
		this.reassignOrganization = unitData.solarnetOrganization;
		this.name = unitData.id;
		this.connectionType = unitData.connectionType;
		this.connectionAddress = unitData.connectionAddress;
		this.password = unitData.password;
		this.description = unitData.description;
		this.active = unitData.active;
		this.deleted = unitData.deleted;
		this.assetType = unitData.assetType;
		this.lampCount = unitData.lampCount;
		this.hostID = unitData.hostID;
		this.fixedLocation = unitData.fixedLocation;
		// Any latitude above -500 counts as a real override. copyInto writes -50000 when there is
		// none, which falls below this threshold, so a round trip keeps the override absent.
		if ( unitData.latitudeOverride > -500 ) // > -500 means that there is a good position override.
			this.locationOverride = new GpsPosition (unitData.latitudeOverride, unitData.longitudeOverride, 1.0, 1.0, 12.0, 1, 0, 0);
		else
			this.locationOverride = null;
		this.solarcommID = unitData.solarcommID;
		this.factorySerialNumber = unitData.factorySerialNumber;
		this.ntcipTransportType = unitData.ntcipTransportType;
		this.mockUnitType = unitData.mockUnitType;
		this.manufacturer = unitData.manufacturer;
		this.model = unitData.model;
		this.version = unitData.version;
		this.initializationDate = unitData.initializationDate;
		this.serviceRenewalDate = unitData.serviceRenewalDate;
		this.servicePeriod = unitData.servicePeriod;
		this.messageBoardType = unitData.mbType;
		this.connectionless = unitData.useConnectionlessProtocol;
		this.wan_state = unitData.wan_state;
	}
	
	/**
	 * Overwrites the unit's fields with this message's values, nulls included. The unit's
	 * solarnetOrganization is not written and keeps its previous value.
	 */
	public void copyInto(UnitData unit)
	{
		unit.solarnetID = this.id;
		unit.id = this.name;
		unit.description = this.description;
		unit.connectionType = this.connectionType;
		unit.connectionAddress = this.connectionAddress;
		unit.password = this.password;
		unit.active = this.active;
		unit.deleted = this.deleted;
		unit.assetType = this.assetType;
		unit.lampCount = this.lampCount;
		unit.hostID = this.hostID;
		unit.fixedLocation = this.fixedLocation;
		// -50000 marks "no override": a null locationOverride gives -50000 for both latitude and
		// longitude.
		unit.latitudeOverride = this.locationOverride != null ? this.locationOverride.lat : -50000;
		unit.longitudeOverride = this.locationOverride != null ? this.locationOverride.lon : -50000;
		unit.solarcommID = this.solarcommID;
		unit.factorySerialNumber = this.factorySerialNumber;
		unit.ntcipTransportType = this.ntcipTransportType;
		unit.mockUnitType = this.mockUnitType;
		unit.manufacturer = this.manufacturer;
		unit.model = this.model;
		unit.version = this.version;
		unit.initializationDate = this.initializationDate;
		unit.serviceRenewalDate = this.serviceRenewalDate;
		unit.servicePeriod = this.servicePeriod;
		unit.mbType = this.messageBoardType;
		unit.boardWidth = this.boardWidth;
		unit.boardHeight = this.boardHeight;
		unit.useConnectionlessProtocol = this.connectionless;
		unit.wan_state = this.wan_state;
	}

	/**
	 * Fields that copyInto does not write keep the defaults of a new UnitData.
	 */
	public UnitData toUnitData()
	{
		UnitData unit = new UnitData();
		
		copyInto(unit);
		
		return unit;
	}

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.createUnit(this);
	}

	public String toString()
	{
		return "{" + id + " / " + name + "(" + assetType + "): " + connectionAddress + ", " + connectionType + ", " + description + ", " + solarcommID + ", " + factorySerialNumber + ", " + (active ? "active" : "deactivated") + (deleted ? ", deleted" : "") + ", " + (currentlyConnected ? "connected" : "not connected") + ", org: " + organization + ", ->org: " + reassignOrganization + " mock unit type: " + mockUnitType + "}";
	}
}
