/*
 * Carries userID, unitID, a state string and a status string as control packet 45; invoke
 * dispatches to setFlashingBeacons.
 */
package com.seltanex.protocols.carrier;

public class MsgSetFlashingBeacons extends CarrierControlPacket{

	public final static int ID = 45;
	private final static String LOG_ID = "MsgSetFlashingBeacons";
	
	public String userID;
	public String unitID;
	
	public String state;
	
	public String status;
	
	@Override
	public int getID()
	{ return ID; }
	
	public void invoke(CarrierControlPacketHandler h)
	{
		h.setFlashingBeacons(this);
	}
	
}
