/*
 * Carrier message with ID 0x1d that holds a channel number; invoke passes it to channelInUse.
 */
package com.seltanex.protocols.carrier;

public class CarrierChannelInUse extends CarrierControlPacket {
	public static final int ID = 0x1d;

	@Override public int getID() { return ID; }
	
	public int channel;

	@Override public void invoke(CarrierControlPacketHandler h) {
		h.channelInUse(this);
	}
}
