/*
 * Carries userID, unitID and a status string as control packet 44; invoke hands it to the
 * handler's reconnectRequested method.
 */
package com.seltanex.protocols.carrier;

public class MsgReconnectRequested extends CarrierControlPacket{
	
	public final static int ID = 44;

	public String userID;
	public String unitID;
	
	private final static String LOG_ID = "MsgReconnectRequested";
	
	public String status;
	
	@Override
	public int getID() { return ID; }
	
	public void invoke(CarrierControlPacketHandler h)
	{
		h.reconnectRequested(this);
	}
	
}
