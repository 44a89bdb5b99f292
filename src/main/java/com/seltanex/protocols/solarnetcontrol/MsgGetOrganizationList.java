/*
 * Field-less request for the organization list; invoke dispatches it to getOrganizationList.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgGetOrganizationList extends SolarNetControlMessage
{
	public static final int ID = 15;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.getOrganizationList(this);
	}
}
