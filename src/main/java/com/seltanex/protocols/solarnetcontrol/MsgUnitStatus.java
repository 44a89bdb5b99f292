package com.seltanex.protocols.solarnetcontrol;

/**
 * A unit's status line and its colour code (-1 inactive, 0 normal, higher codes are warnings).
 */
public class MsgUnitStatus extends SolarNetControlMessage
{
	/**
	 * Type byte 34 on the wire; it must differ from every other registered message ID.
	 */
	public static final int ID = 34;

	public String unitID;
	public String status;
	public int colorCode;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.unitStatus(this);
	}
}
