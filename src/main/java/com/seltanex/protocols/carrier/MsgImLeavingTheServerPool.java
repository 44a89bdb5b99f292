/*
 * Carries a host name as control packet 10, dispatched to the handler's leaving method.
 */
package com.seltanex.protocols.carrier;

public class MsgImLeavingTheServerPool extends CarrierControlPacket
{
	public static final int ID = 10;

	public String hostname;
	
	
	public int getID() { return ID; }

	
	public void invoke(CarrierControlPacketHandler h)
	{
		h.leaving(this);
	}
}
