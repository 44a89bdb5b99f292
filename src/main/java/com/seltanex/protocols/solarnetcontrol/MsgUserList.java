package com.seltanex.protocols.solarnetcontrol;

/**
 * The accounts of the current organization, in reply to MsgGetUserList.
 */
public class MsgUserList extends SolarNetControlMessage
{
	/**
	 * Type byte 8; it must be unique among the registered messages.
	 */
	public static final int ID = 8;

	public MsgUserAccount[] users;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.userList(this);
	}
}
