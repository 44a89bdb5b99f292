/*
 * Field-less request for notifications; invoke passes it to the handler's getNotifications method.
 */
package com.seltanex.protocols.solarnetcontrol;

/**
 * Message to retrieve notifications.
 */
public class MsgGetNotifications extends SolarNetControlMessage
{
	public static final int ID = 18;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.getNotifications(this);
	}
}
