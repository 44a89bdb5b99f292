/*
 * Requests the user list of one organization; invoke dispatches it to the handler's getUserList
 * method.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgGetUserList extends SolarNetControlMessage
{
	public static final int ID = 7;
	
	public String organization;
	
	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.getUserList(this);
	}
}
