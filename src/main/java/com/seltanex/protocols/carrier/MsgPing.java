/*
 * Fieldless control packet 4, dispatched to ping; its string form is a fixed marker.
 */
package com.seltanex.protocols.carrier;

public class MsgPing extends CarrierControlPacket
{
	public static final int ID = 4;
	
	
	public int getID() { return ID; }
	
	
	public void invoke(CarrierControlPacketHandler h)
	{
		h.ping(this);
	}

	
	public String toString()
	{
		return "{Ping!}";
	}
}
