package com.seltanex.protocols.carrier;

/**
 * Reply to a CarrierConnectToUnit naming a unit the server does not know.
 */
public class CarrierNoSuchUnit extends CarrierControlPacket {
	/**
	 * This answers whatever registration is pending, since it names no channel.
	 */
	public static final int ID = 2;

	@Override public int getID() { return ID; }

	public String unitID;

	@Override public void invoke(CarrierControlPacketHandler h) {
		h.noSuchUnit(this);
	}
}
