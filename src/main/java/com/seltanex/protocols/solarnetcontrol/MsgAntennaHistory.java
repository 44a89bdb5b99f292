/*
 * Carries antenna history for the control protocol: a query flag and, in a response, per-sample
 * signal arrays and timestamped AntennaData records. invoke hands the message to the handler's
 * atennaHistory method.
 */
package com.seltanex.protocols.solarnetcontrol;

import org.mongodb.morphia.annotations.Indexed;

public final class MsgAntennaHistory extends SolarNetControlMessage
{
	public static final int ID = 31;

	static public class AntennaData
	{
		/**
		 * Marked with Morphia's index annotation, so stored records can be looked up by timestamp.
		 */
		@Indexed
		public long timestamp;
		public int wanRSSI;
		public int gpsSatelliteCount;
		public int gpsStrength;

		@Override
		public String toString()
		{
			return timestamp + ": " + wanRSSI + ", " + gpsSatelliteCount + ", " + gpsStrength;
		}
	}

	public boolean query; // false means it's a response

	// Response part.
	public int[] gps_strength;
	public int[] gps_satellite_count;
	public int[] cell_strength;
	public AntennaData[] data;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.atennaHistory(this);
	}
}
