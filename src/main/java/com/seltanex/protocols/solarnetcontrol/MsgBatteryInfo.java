/*
 * Reports one unit's current battery voltage with its minimum and maximum; invoke forwards it to
 * the handler's batteryInfo method.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgBatteryInfo extends SolarNetControlMessage
{
	public static final int ID = 33;

	public String unitID;
	public double currentVoltage;
	public double minVoltage;
	public double maxVoltage;

	@Override
	public String toString()
	{
		// %f prints six decimals, so a current voltage of 12.5 shows as 12.500000.
		return String.format("{%s => %f (%f - %f)}", unitID, currentVoltage, minVoltage, maxVoltage);
	}

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.batteryInfo(this);
	}
}
