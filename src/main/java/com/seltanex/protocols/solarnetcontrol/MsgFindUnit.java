/*
 * Looks up a unit by IP address, solarcomm ID or factory serial number, with a results string
 * array; invoke calls the handler's findUnit method.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgFindUnit extends SolarNetControlMessage
{
	public static final int ID = 30;
	
	public String ipAddress;
	public String solarcommID;
	public String factorySerialNumber;
	public String[] results;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.findUnit(this);
	}
}
