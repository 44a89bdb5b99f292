package com.seltanex.protocols.solarnetcontrol;

/**
 * Makes the organization with this ID the session's current one (for accounts that may manage
 * organizations).
 */
public class MsgSetCurrentOrganization extends SolarNetControlMessage
{
	public static final int ID = 11;

	/**
	 * The organization's ID, as the class says.
	 */
	public String organization;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.setCurrentOrganization(this);
	}
}
