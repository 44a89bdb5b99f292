/*
 * Holds a reading date; getValue always returns the same number as UNKNOWN_VALUE.
 */
package com.seltanex.solarnet;

public class ItsSensorReading
{
	// fields
	
	public long date;

	// statics
	
	public static final ItsSensorReading[] NULL_ARRAY = new ItsSensorReading[0];

	public static final double UNKNOWN_VALUE = -22902290;

	public double getValue()
	{
		return -22902290;
	}
}
