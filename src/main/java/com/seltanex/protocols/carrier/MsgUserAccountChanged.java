/*
 * Notice about a user account in an organization, with an update flag, dispatched to the handler's
 * userAccountChanged.
 */
package com.seltanex.protocols.carrier;

public class MsgUserAccountChanged extends CarrierControlPacket
{
	public static final int ID = 0x11;
	public int getID() { return ID; }
	
	public String orgID;
	public String accountID;
	public boolean update;
	
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.userAccountChanged(this);
	}
}
