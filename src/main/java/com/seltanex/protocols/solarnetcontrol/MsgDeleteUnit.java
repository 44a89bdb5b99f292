/*
 * Identifies a unit to delete by organization and unit ID; invoke routes it to the handler's
 * deleteUnit method.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgDeleteUnit extends SolarNetControlMessage
{
	public static final int ID = 10;

	public String organization;
	public String unitID;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.deleteUnit(this);
	}
}
