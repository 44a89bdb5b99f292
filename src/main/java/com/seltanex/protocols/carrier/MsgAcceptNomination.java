/*
 * Carries a host string and timestamp as control packet 5, dispatched to acceptNomination.
 */
package com.seltanex.protocols.carrier;

public class MsgAcceptNomination extends CarrierControlPacket
{
	public static final int ID = 5;

	public String host;
	public long timestamp;
	
	
	public int getID() { return ID; }
	
	
	public void invoke(CarrierControlPacketHandler h)
	{
		h.acceptNomination(this);
	}
}
