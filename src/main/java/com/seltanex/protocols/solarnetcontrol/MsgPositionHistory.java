/*
 * Queries a unit's position history, which comes back as a string array; invoke calls the
 * handler's positionHistory method.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgPositionHistory extends SolarNetControlMessage
{
	public static final int ID = 29;
	
	public boolean query;
	public String unitID;
	public String positions[];
	
	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.positionHistory(this);
	}
}
