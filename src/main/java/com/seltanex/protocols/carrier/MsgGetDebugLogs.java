/*
 * Carries a window value and log ID as control packet 25, dispatched to getDebugLogs.
 */
package com.seltanex.protocols.carrier;

public class MsgGetDebugLogs extends CarrierControlPacket
{
	public static final int ID = 25;
	
	public long window;
	public String logID;
	
	public int getID() { return ID; }
	
	
	public void invoke(CarrierControlPacketHandler h)
	{
		h.getDebugLogs(this);
	}
}
