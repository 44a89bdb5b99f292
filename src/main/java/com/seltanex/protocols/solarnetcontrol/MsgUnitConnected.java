package com.seltanex.protocols.solarnetcontrol;

/**
 * Whether the server is connected to a unit.
 */
public class MsgUnitConnected extends SolarNetControlMessage
{
	public static final int ID = 36;

	public String unitID;
	/**
	 * False when the server has no link to unitID.
	 */
	public boolean connected;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.connectedToUnit(this);
	}
}
