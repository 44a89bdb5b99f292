package com.seltanex.protocols.solarnetcontrol;

/**
 * Generic reply that reports success or gives a failure reason.
 */
public class MsgResponse extends SolarNetControlMessage
{
	public static final int ID = 1;

	public boolean success;
	public String reason;

	// The account is returned by the server if the authentication request is
	// successful.
	public MsgUserAccount account;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.handlePacket(this);
	}
}
