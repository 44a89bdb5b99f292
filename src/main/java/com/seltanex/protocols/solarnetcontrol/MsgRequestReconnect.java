/*
 * Field-less reconnect request; invoke dispatches it to the handler's reconnect method.
 */
package com.seltanex.protocols.solarnetcontrol;

/**
 * Message requesting a reconnect.
 */
public class MsgRequestReconnect extends SolarNetControlMessage
{
	public static final int ID = 23;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.reconnect(this);
	}
}
