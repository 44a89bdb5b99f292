/*
 * Carries a unit ID and timestamp as control packet 12, dispatched to connectedToUnit.
 */
package com.seltanex.protocols.carrier;

public class MsgConnectedToUnit extends CarrierControlPacket
{
	public static final int ID = 12;

	public String unitID;
	public long timestamp;
	
	
	public int getID() { return ID; }

	
	public void invoke(CarrierControlPacketHandler h)
	{
		h.connectedToUnit(this);
	}
}
