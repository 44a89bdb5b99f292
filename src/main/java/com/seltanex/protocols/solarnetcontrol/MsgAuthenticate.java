/*
 * Carries organization, username and password credentials; invoke passes the message to the
 * handler's authenticate method.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgAuthenticate extends SolarNetControlMessage
{
	public static final int ID = 22;

	public String organization;
	public String username;
	public String password;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.authenticate(this);
	}
}
