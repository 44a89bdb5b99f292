package com.seltanex.events;

import com.seltanex.info.InformationDaemon;

/**
 * The sign's battery. rawVoltage is the last reading, set by the code that reads the battery;
 * the offset that the technician sets (InformationDaemon's "Battery Voltage Offset") and the
 * voltage drop that the LED backlight causes while it is on are added to it.
 */
public class BatterySource
{
	/** Below this the batteries need charging soon. */
	private static final double OK_VOLTAGE = 12.0;
	/** Below this, but above OK_VOLTAGE, the batteries are deteriorating. */
	private static final double GOOD_VOLTAGE = 12.4;

	public static volatile double rawVoltage;
	/**
	 * Read once when the class loads. A missing or non-numeric value gives 0.
	 */
	public static volatile double batteryVoltageOffset = offset(InformationDaemon.getConfiguration("Battery Voltage Offset"));
	public static volatile double backlightOffset;

	private static double offset(String value)
	{
		try
		{
			return value == null ? 0 : Double.parseDouble(value);
		}
		catch (NumberFormatException ex)
		{
			return 0;
		}
	}

	public static double getVoltage()
	{
		// Example: raw 12.1, offset 0.2 and backlight 0.1 give 12.4, which counts as good shape.
		return rawVoltage + batteryVoltageOffset + backlightOffset;
	}

	public static boolean batteriesAreInOKShape()
	{
		// Both thresholds count as met when reached exactly.
		return getVoltage() >= OK_VOLTAGE;
	}

	public static boolean batteriesAreInGoodShape()
	{
		return getVoltage() >= GOOD_VOLTAGE;
	}
}
