package com.seltanex.protocols.solarnetcontrol;

/**
 * Selects the unit the session works on; with passthrough the session's unit channels are relayed
 * to that unit. The server answers with MsgUnitConnected.
 */
public class MsgSetCurrentUnit extends SolarNetControlMessage
{
	public static final int ID = 12;

	public String unitID;
	/**
	 * False only selects the unit; no channels are relayed.
	 */
	public boolean passthrough;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.setCurrentUnit(this);
	}
}
