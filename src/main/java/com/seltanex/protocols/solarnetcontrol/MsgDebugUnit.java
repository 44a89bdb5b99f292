/*
 * Names one unit to debug; invoke forwards it to the handler's debugUnit method.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgDebugUnit extends SolarNetControlMessage
{
	public static final int ID = 28;
	
	public String unitID;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.debugUnit(this);
	}
}
