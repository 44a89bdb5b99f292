/*
 * Carries a host name as control packet 11, dispatched to goAheadAndLeave.
 */
package com.seltanex.protocols.carrier;

public class MsgGoAheadAndLeave extends CarrierControlPacket
{
	public static final int ID = 11;
	
	public String hostname;
	
	public int getID() { return ID; }
	
	
	public void invoke(CarrierControlPacketHandler h)
	{
		h.goAheadAndLeave(this);
	}
}
