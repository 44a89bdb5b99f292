/*
 * Packet passed to the handler's setPattern, carrying unit, user, a query flag, an integer pattern
 * and a result string.
 */
package com.seltanex.protocols.carrier;

public class MsgSetPattern extends CarrierControlPacket
{
	public static final int ID = 0x23;
	public int getID() { return ID; }
	
	public String unitID;
	public String userID;
	public boolean query;
	public int pattern;
	public String result;
	
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.setPattern(this);
	}
}
