/*
 * Holds one sensor sample and moves it to and from a binary stream: the DataInput constructor and
 * write mirror each other field for field, so a field added, removed or reordered in one must
 * change the other in the same way, or every later field is read from the wrong bytes.
 */
package com.seltanex.controlconsole;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

/**
 * One periodic sensor sample of a unit. Wire layout: s64 date (epoch ms), seven s32 readings, the
 * four sign flags as bytes, eight s32 sign statistics.
 */
public class SensorLogDataPoint
{
	public long date;
	public int batteryMilliVolts, batteryMilliAmps, solarMilliVolts, solarMilliAmps, photocell, temperature, batteryDiscrepancyMilliVolts;
	public int sign0On, sign0Failsafe, sign1On, sign1Failsafe;
	public int sign0FailedPixelCount, sign0FailedModuleCount, sign0MinBitrate, sign0MaxBitrate,
			sign1MinBitrate, sign1MaxBitrate, sign1FailedPixelCount, sign1FailedModuleCount;

	public SensorLogDataPoint()
	{
	}

	/**
	 * Reads 72 bytes in total, 8 + 7×4 + 4 + 8×4, in the order write emits them; a stream that
	 * ends early makes the DataInput read throw rather than leave fields at zero.
	 */
	public SensorLogDataPoint(DataInput in) throws IOException
	{
		date = in.readLong();
		batteryMilliVolts = in.readInt();
		batteryMilliAmps = in.readInt();
		solarMilliVolts = in.readInt();
		solarMilliAmps = in.readInt();
		photocell = in.readInt();
		temperature = in.readInt();
		batteryDiscrepancyMilliVolts = in.readInt();
		// readByte sign-extends, so a flag byte 0xFF comes back as -1 rather than 255; writeByte
		// keeps only the low 8 bits, so a flag round-trips only if it lies in -128..127.
		sign0On = in.readByte();
		sign0Failsafe = in.readByte();
		sign1On = in.readByte();
		sign1Failsafe = in.readByte();
		sign0FailedPixelCount = in.readInt();
		sign0FailedModuleCount = in.readInt();
		sign0MinBitrate = in.readInt();
		sign0MaxBitrate = in.readInt();
		sign1MinBitrate = in.readInt();
		sign1MaxBitrate = in.readInt();
		sign1FailedPixelCount = in.readInt();
		sign1FailedModuleCount = in.readInt();
	}

	public void write(DataOutput out) throws IOException
	{
		out.writeLong(date);
		for(int v : new int[] { batteryMilliVolts, batteryMilliAmps, solarMilliVolts, solarMilliAmps, photocell, temperature, batteryDiscrepancyMilliVolts })
			out.writeInt(v);
		for(int v : new int[] { sign0On, sign0Failsafe, sign1On, sign1Failsafe })
			out.writeByte(v);
		for(int v : new int[] { sign0FailedPixelCount, sign0FailedModuleCount, sign0MinBitrate, sign0MaxBitrate, sign1MinBitrate, sign1MaxBitrate, sign1FailedPixelCount, sign1FailedModuleCount })
			out.writeInt(v);
	}

	@Override
	public String toString()
	{
		// Date.toString formats the epoch milliseconds in the JVM's default time zone.
		return new Date(date) + ": battery " + batteryMilliVolts + " mV " + batteryMilliAmps + " mA, solar " + solarMilliVolts + " mV " + solarMilliAmps
				+ " mA, photocell " + photocell + ", temperature " + temperature + ", signs on " + sign0On + "/" + sign1On;
	}
}
