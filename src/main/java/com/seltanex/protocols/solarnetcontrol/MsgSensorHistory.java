package com.seltanex.protocols.solarnetcontrol;

/**
 * Readings of one sensor between two dates; a query asks for them, the reply carries them.
 */
public class MsgSensorHistory extends SolarNetControlMessage
{
	public static final int ID = 32;

	/**
	 * True in the request; the reply carries dates and values for sensorID from startDate to
	 * endDate.
	 */
	public boolean query;
	public String sensorID;
	public long startDate;
	public long endDate;
	public long[] dates;
	public double[] values;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.sensorHistory(this);
	}
}
