/*
 * Fieldless control packet 6; invoke dispatches it to the handler's imTheLeader method.
 */
package com.seltanex.protocols.carrier;

public class MsgImTheLeader extends CarrierControlPacket
{
	public static final int ID = 6;
	
	
	public int getID() { return ID; }
	
	
	public void invoke(CarrierControlPacketHandler h)
	{
		h.imTheLeader(this);
	}
}
