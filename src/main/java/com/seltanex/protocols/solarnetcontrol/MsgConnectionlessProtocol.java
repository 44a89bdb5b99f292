/*
 * Pairs a unit ID with a network ID for the connectionless protocol; invoke routes it to the
 * handler's connectionlessProtocol method.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgConnectionlessProtocol extends SolarNetControlMessage
{
	public static final int ID = 35;
	
	public String unitID;
	public String networkID;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.connectionlessProtocol(this);		
	}
}
