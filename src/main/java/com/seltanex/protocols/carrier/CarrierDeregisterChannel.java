package com.seltanex.protocols.carrier;

/**
 * Tells the other side that a channel was closed, so it closes its end too.
 */
public class CarrierDeregisterChannel extends CarrierControlPacket {
	/**
	 * This is looked up by CarrierControlProtocol and must differ from every other control packet
	 * ID.
	 */
	public static final int ID = 14;

	@Override public int getID() { return ID; }

	/**
	 * This is the channel number as the sender knows it.
	 */
	public int channel;

	@Override public void invoke(CarrierControlPacketHandler h) {
		h.deregisterChannel(this);
	}
}
