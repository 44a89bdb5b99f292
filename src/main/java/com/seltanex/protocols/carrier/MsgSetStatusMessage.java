/*
 * Packet wrapping a status message center entry, dispatched to the handler's statusMessage. The
 * no-argument constructor leaves message null, and the other stores the given entry.
 */
package com.seltanex.protocols.carrier;

import com.seltanex.solarnet.SolarNetStatusMessageCenter;

public class MsgSetStatusMessage extends CarrierControlPacket
{
	public static final int ID = 0x24;
	
	public MsgSetStatusMessage() { this.message = null; }
	public MsgSetStatusMessage(SolarNetStatusMessageCenter.StatusMessage message) { this.message = message; }

	public int getID() { return ID; }

	public SolarNetStatusMessageCenter.StatusMessage message;
	
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.statusMessage(this);
	}
}
