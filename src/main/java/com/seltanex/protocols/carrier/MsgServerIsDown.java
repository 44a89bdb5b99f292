/*
 * Carries a host name as control packet 9, dispatched to serverDown.
 */
package com.seltanex.protocols.carrier;

public class MsgServerIsDown extends CarrierControlPacket
{
	public static final int ID = 9;
	
	public String hostname;
	
	
	public int getID() { return ID; }
	
	
	public void invoke(CarrierControlPacketHandler h)
	{
		h.serverDown(this);
	}
}
