/*
 * Carrier message with ID 1 that pairs a channel number with a unit ID; invoke calls
 * connectToUnit, and toString prints the pair as {channel => unit}.
 */
package com.seltanex.protocols.carrier;

public class CarrierConnectToUnit extends CarrierControlPacket {
	public static final int ID = 1;
	
	@Override public int getID() { return ID; }
	
	public String unitID;
	public int channelID;

	@Override public void invoke(CarrierControlPacketHandler h) {
		h.connectToUnit(this);
	}

	@Override
	public String toString() {
		return "{"+channelID+" => "+unitID+"}";
	}
}
