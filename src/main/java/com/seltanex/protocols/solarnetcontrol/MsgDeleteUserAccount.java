package com.seltanex.protocols.solarnetcontrol;

/**
 * Message requesting that a user account be deleted.
 */
public class MsgDeleteUserAccount extends SolarNetControlMessage
{
	/**
	 * Wire type ID for this message.
	 */
	public static final int ID = 9;

	public String organization;
	public String accountID;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.deleteUser(this);
	}
}
