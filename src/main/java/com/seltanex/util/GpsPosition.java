package com.seltanex.util;

import org.mongodb.morphia.annotations.Embedded;

/** A position fix; lockQuality above 0 means the fix is valid. */
@Embedded
public class GpsPosition
{
	public double lat;
	public double lon;
	/** Radius of uncertainty, metres. */
	public double accuracy;
	public double hdop;
	public double altitude;
	public int lockQuality;
	public int satellites;
	public long time;

	/**
	 * No-argument constructor for Morphia, which fills the fields itself.
	 */
	public GpsPosition()
	{
	}

	/** A fix only if the coordinates are real ones: (-512, -512) stands for "no fix". */
	public GpsPosition(double lat, double lon, double accuracy)
	{
		// A fix (lockQuality 1) needs |lat| ≤ 90 and |lon| ≤ 180, and (-512, -512) fails both
		// tests; hdop, altitude, satellites and time stay 0.
		this(lat, lon, accuracy, 0, 0, Math.abs(lat) <= 90 && Math.abs(lon) <= 180 ? 1 : 0, 0, 0);
	}

	public GpsPosition(double lat, double lon, double accuracy, double hdop, double altitude, int lockQuality, int satellites, long time)
	{
		this.lat = lat;
		this.lon = lon;
		this.accuracy = accuracy;
		this.hdop = hdop;
		this.altitude = altitude;
		this.lockQuality = lockQuality;
		this.satellites = satellites;
		this.time = time;
	}
}
