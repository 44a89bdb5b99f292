/*
 * Sets query for a request; a response carries each asset's serial and asset type as Info entries.
 * invoke calls the handler's unassignedUnits method.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgGetUnassignedUnits extends SolarNetControlMessage
{
	public static final int ID = 26;
	
	public boolean query; // false means it's a response

	// Response part.
	public Info[] assets;

	public static final class Info
	{
		public String serial;
		public int assetType;
	}
	
	@Override
	public void invoke( SolarNetControlPacketHandler handler )
	{
		handler.unassignedUnits( this );
	}
	
}
