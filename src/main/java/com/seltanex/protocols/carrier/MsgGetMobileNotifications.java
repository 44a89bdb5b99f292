/*
 * Carries a user ID, client mobile ID and notifications text as control packet 41, the latter two
 * starting empty; invoke dispatches to getNotifications.
 */
package com.seltanex.protocols.carrier;

public class MsgGetMobileNotifications extends CarrierControlPacket{

	public static final int ID = 41;
	
	private static final String LOG_ID = "MSG_GET_NOTIFICATIONS";
	
	public String userID;
	public String clientMobileID = "";
	public String notifications = "";

	@Override
	public int getID()
	{ return ID; }
	
	
	public void invoke(CarrierControlPacketHandler h)
	{
		h.getNotifications(this);
	}
}
