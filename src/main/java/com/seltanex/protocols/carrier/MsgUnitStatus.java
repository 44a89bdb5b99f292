/*
 * Packet passed to the handler's unitStatus, with a query flag beside the unit's connected and
 * canDisconnect flags.
 */
package com.seltanex.protocols.carrier;

public class MsgUnitStatus extends CarrierControlPacket
{
	public static final int ID = 0x15;
	public int getID() { return ID; }

	public String unitID;
	
	public boolean query;
	public boolean connected;
	public boolean canDisconnect;
	
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.unitStatus(this);
	}
}
