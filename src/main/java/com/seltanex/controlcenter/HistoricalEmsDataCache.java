package com.seltanex.controlcenter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The unit's energy management log kept on disk, so that only the hours logged since the last
 * fetch are asked of the unit: one entry per hour of battery volts, battery watts, solar volts
 * and solar watts, oldest first, for the last week.
 */
public class HistoricalEmsDataCache
{
	/**
	 * 168 hourly entries, one week.
	 */
	private static final int CAPACITY = 7 * 24;
	private static final long HOUR = 3600000L;

	private final File file;
	private double[][] series = new double[4][0];
	/**
	 * Hours since the epoch (milliseconds / HOUR).
	 */
	private long newestHour;

	public HistoricalEmsDataCache(File file) throws IOException
	{
		this.file = file;
		if(!file.exists())
			return;
		try(DataInputStream in = new DataInputStream(new FileInputStream(file)))
		{
			newestHour = in.readLong();
			int n = in.readInt();
			for(int s = 0; s < 4; s++)
			{
				series[s] = new double[n];
				for(int i = 0; i < n; i++)
					series[s][i] = in.readDouble();
			}
		}
	}

	/**
	 * How many of the unit's latest hourly entries the cache lacks.
	 */
	public synchronized int getOutOfDateCount()
	{
		long hours = System.currentTimeMillis() / HOUR - newestHour;
		// An empty cache asks for a full week. Last entry 5 hours ago gives 5; a clock set back
		// gives 0; more than a week gives 168.
		return series[0].length == 0 ? CAPACITY : (int) Math.max(0, Math.min(CAPACITY, hours));
	}

	/**
	 * Appends the unit's latest entries, which end with the current hour, and saves the cache.
	 */
	public synchronized void addData(double[] batteryVolts, double[] batteryWatts, double[] solarVolts, double[] solarWatts) throws IOException
	{
		double[][] added = {batteryVolts, batteryWatts, solarVolts, solarWatts};
		for(int s = 0; s < 4; s++)
		{
			double[] all = Arrays.copyOf(series[s], series[s].length + added[s].length);
			System.arraycopy(added[s], 0, all, series[s].length, added[s].length);
			// Only the newest CAPACITY entries stay; e.g. 160 cached plus 20 added keeps the last
			// 168.
			series[s] = Arrays.copyOfRange(all, Math.max(0, all.length - CAPACITY), all.length);
		}
		// The added entries are taken to end with the current hour.
		newestHour = System.currentTimeMillis() / HOUR;
		file.getParentFile().mkdirs();
		try(DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
		{
			out.writeLong(newestHour);
			// When the series differ in length only the newest n of each are written, so they line
			// up again when read back.
			int n = Arrays.stream(series).mapToInt(d -> d.length).min().getAsInt();
			out.writeInt(n);
			for(double[] d : series)
				for(int i = d.length - n; i < d.length; i++)
					out.writeDouble(d[i]);
		}
	}

	/**
	 * Shows the cached log in the graph dialog.
	 */
	public synchronized void setData(CmsUnitManagementPane pane, HistoricalPowerGraphDialog dialog)
	{
		dialog.setData(pane.unitName, series);
	}
}
