package com.seltanex.info;

import com.seltanex.events.BatterySource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

/**
 * The unit's configuration variables ("Power Saving Mode", "Flashing Beacons Control", ...) and its
 * clock. The values live in a map loaded from, and saved to, a properties file: on the sign these are
 * the console's settings; on a PC ControlCenter takes the defaults from here to render messages.
 */
public final class InformationDaemon
{
	private static final String LOG_ID = "INFO_DAEMON";
	private static final String TIME_ZONE = "Time Zone";
	private static final String CLOCK_OFFSET = "Clock Offset";

	private static File configurationFile = new File("/etc/solartech/configuration");
	private static final HashMap<String, String> configuration = new HashMap<String, String>();
	private static boolean loaded = false;

	public static void insertDefaultConfigurationValues(Map<String, String> map)
	{
		map.put("Adaptive Blanking Engaged", "false");
		map.put("Flashing Beacons", "off");
		map.put("Flashing Beacons Control", "auto");
		map.put("LED Backlight Voltage Drop", "none");
		// Empty: the message composer keeps its own page limit.
		map.put("Maximum Message Page Count", "");
		map.put("NTCIP Interface Status", "inactive");
		map.put("Power Saving Mode", "off");
	}

	/** Uses configuration.properties in the working directory instead of the sign's file. */
	public static synchronized void readConfigurationVariablesForTesting()
	{
		configurationFile = new File("configuration.properties");
		// Clearing the flag makes load read the new file even if another file was already read.
		loaded = false;
		load();
	}

	/** Null for a variable that has no value. */
	public static synchronized String getConfiguration(String key)
	{
		load();
		return configuration.get(key);
	}

	public static synchronized void setConfiguration(String key, String value) throws IOException
	{
		load();
		configuration.put(key, value);
		Properties p = new Properties();
		// The whole map, defaults included, is written each time. If the write fails, the map
		// already holds the new value.
		p.putAll(configuration);
		try (OutputStream out = new FileOutputStream(configurationFile))
		{
			p.store(out, null);
		}
	}

	public static void setBatteryVoltageOffset(double volts) throws IOException
	{
		setConfiguration("Battery Voltage Offset", Double.toString(volts));
		// The offset is saved first: if saving throws, BatterySource keeps its old offset.
		BatterySource.batteryVoltageOffset = volts;
	}

	/** 0 raises the solar panel to its normal position, 1 lowers it for cleaning. */
	public static void setSolarPanelPosition(int position)
	{
		try
		{
			setConfiguration("Solar Panel Orientation", Integer.toString(position));
		}
		catch (IOException ex)
		{
			Log.error(LOG_ID, ex);
		}
	}

	/**
	 * The unit's clock runs this many seconds from the system clock, kept across restarts. The zone
	 * becomes the process's own, as the system's zone is on the sign.
	 */
	public static void setTime(long epochSeconds, String timeZone) throws IOException
	{
		// The offset is the wanted time minus the system's time, in whole seconds: setting 1000
		// while the system reads 900 stores 100, and getCurrentTime adds 100 from then on.
		setConfiguration(CLOCK_OFFSET, Long.toString(epochSeconds - System.currentTimeMillis() / 1000));
		setConfiguration(TIME_ZONE, timeZone);
		// The zone is applied now as well, because load only sets it when the file is first read.
		TimeZone.setDefault(TimeZone.getTimeZone(timeZone));
	}

	/** Epoch seconds. */
	public static long getCurrentTime()
	{
		String offset = getConfiguration(CLOCK_OFFSET);
		// A stored offset that is not a whole number makes this throw NumberFormatException.
		return System.currentTimeMillis() / 1000 + (offset == null ? 0 : Long.parseLong(offset));
	}

	public static String getTimeZone()
	{
		String zone = getConfiguration(TIME_ZONE);
		return zone != null ? zone : TimeZone.getDefault().getID();
	}

	private static void load()
	{
		if (loaded)
			return;
		// This is set before reading, so a missing or unreadable file is not tried again; the
		// defaults stay in use until readConfigurationVariablesForTesting resets the flag.
		loaded = true;
		configuration.clear();
		insertDefaultConfigurationValues(configuration);
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(configurationFile))
		{
			p.load(in);
		}
		catch (FileNotFoundException ex)
		{
			Log.info(LOG_ID, "No %s yet: using the default configuration.", configurationFile);
		}
		catch (IOException ex)
		{
			Log.error(LOG_ID, ex);
		}
		// The defaults went in first, so a value from the file replaces the default for the same
		// key.
		for (String key : p.stringPropertyNames())
			configuration.put(key, p.getProperty(key));
		// On the sign a process starts in the zone that was set.
		if (configuration.containsKey(TIME_ZONE))
			TimeZone.setDefault(TimeZone.getTimeZone(configuration.get(TIME_ZONE)));
	}
}
