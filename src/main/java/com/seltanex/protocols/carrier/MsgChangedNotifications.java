/*
 * Carries an array of unit IDs as control packet 19, dispatched to notificationsChanged.
 */
package com.seltanex.protocols.carrier;

public class MsgChangedNotifications extends CarrierControlPacket
{
	public static final int ID = 19;
	
	public String[] unitIDs;
	
	
	public int getID() { return ID; }
	
	
	public void invoke(CarrierControlPacketHandler h)
	{
		h.notificationsChanged(this);
	}
}
