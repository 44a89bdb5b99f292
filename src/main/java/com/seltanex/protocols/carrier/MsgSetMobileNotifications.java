/*
 * Packet passed to the handler's setNotifications. addNotifications and delNotifications default
 * to empty strings rather than null, while the ID fields and result start null.
 */
package com.seltanex.protocols.carrier;

public class MsgSetMobileNotifications extends CarrierControlPacket
{
	public static final int ID = 0x2A;
	public int getID() { return ID; }

	private static final String LOG_ID = "MSG_SET_NOTIFICATIONS";

	public String userID;
	public String clientMobileID;
	public String addNotifications = "";
	public String delNotifications = "";
	public String result;

	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.setNotifications(this);
	}
}
