/*
 * Requests the unit list of one organization; invoke dispatches it to the handler's getUnitList
 * method.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgGetUnitList extends SolarNetControlMessage
{
	public static final int ID = 5;
	
	public String organization;
	
	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.getUnitList(this);
	}
}
