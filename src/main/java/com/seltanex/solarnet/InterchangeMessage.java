/*
 * Maps one status report from a unit, stored in the "track" collection, covering GPS, power,
 * network state and an optional embedded arrowboard block. The solarnet_* fields track ingestion.
 * The unique solarnet_uniqueID index rejects duplicate inserts, and solarnet_processed with its
 * compound indexes lets pending messages be found by timestamp or by receipt time. Equality and
 * hashing use only serial and timestamp.
 */
package com.seltanex.solarnet;

import com.seltanex.util.GpsPosition;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.annotations.Indexes;

// A message entry for a single message from a unit.

@Entity(value="track",noClassnameStored=true)
@Indexes({
		@Index(fields={@Field("solarnet_processed"),@Field("timestamp")}),
		@Index(fields={@Field("solarnet_processed"),@Field("solarnet_dateReceived")})
		})
public class InterchangeMessage
{
	@Id
	ObjectId id;
	
	@Indexed
	public boolean solarnet_processed = false;
	
	@Indexed
	public long solarnet_dateProcessed;
	
	public long solarnet_dateReceived;
	
	// unique with dropDups means a second document with the same ID is rejected, and existing
	// duplicates are dropped when the index is built.
	@Indexed(unique=true,dropDups=true)
	public String solarnet_uniqueID;
	
	@Indexed
	public String serial;
	public String address;
	public double timestamp;

	public boolean commloss;
	public boolean disconnect;
	public boolean pos_valid;
	public long pos_timestamp;
	public double pos_longitude;
	public double pos_latitude;
	public double voltage;

	public boolean messageboard;
	public boolean is_arrowboard;
	public String wan_id;
	public boolean ethernet_carrier;
	public boolean ethernet_partner_found;
	public int sats;
	public int gps_strength;
	public int wan_rssi;
	public String wan_state;
	
	// Nested document that is null when the report carried no arrowboard data, a case toString
	// checks.
	@Embedded
	static public class Arrowboard
	{
		public boolean valid;
		public int arrow;
		public int intensity;
		public int power;
		public boolean solar;
		public int lamps;
		public boolean has_ems;
		public double battery_voltage;
		public double battery_wattage;
		public double solar_voltage;
		public double solar_amperage;
		public double solar_wattage;
		public double solar_ok;
		public double charging;
		public int photocell;
	}
	
	@Embedded
	public Arrowboard arrowboard;
	
	public GpsPosition getPosition()
	{
		// Valid fixes pass 300 as the third argument. Invalid ones return the coordinates
		// -512,-512, which lie outside any real latitude, with a very large third argument.
		if(pos_valid)
			return new GpsPosition(pos_latitude, pos_longitude, 300);
		else
			return new GpsPosition(-512, -512, 999999999999.0);
	}
	
	public String toString()
	{
		return "{" + serial + ", " + commloss + ", " + pos_valid + ": (" + pos_latitude + "," + pos_longitude + "), " + voltage + "V, " + (messageboard ? "message board" : "not message board" )+ (arrowboard != null ? "{" + (arrowboard.valid ? "valid" : "invalid") + ", " + arrowboard.arrow + ", " + arrowboard.intensity + ", " + arrowboard.power + ", " + arrowboard.solar + arrowboard.lamps + "}" : "") + "}";
	}
	

	public int hashCode()
	{
		// Casting the fractional timestamp to int drops the fraction, so equal objects (same
		// serial and timestamp) always hash equally; serial must be non-null.
		return serial.hashCode() ^ ((int) timestamp);
	}
	
	public boolean equals(Object other)
	{
		if(!(other instanceof InterchangeMessage))
			return false;
		
		InterchangeMessage o = (InterchangeMessage) other;
		
		// Timestamps are compared exactly as doubles; serial must be non-null here as well.
		return this.timestamp == o.timestamp && this.serial.equals(o.serial);
	}
}
