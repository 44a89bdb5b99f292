/*
 * Carries log message text as control packet 24, dispatched to logDebugInfo.
 */
package com.seltanex.protocols.carrier;

public class MsgLogDebugInfo extends CarrierControlPacket
{
	public static final int ID = 24;
	
	public String logMessage;
	
	public int getID() { return ID; }
	
	
	public void invoke(CarrierControlPacketHandler h)
	{
		h.logDebugInfo(this);
	}
	
	
	public String toString()
	{
		// The text itself stays out of the string form.
		return "{Log Message}";
	}
}
