package com.seltanex.protocols.carrier;

/**
 * Reply to a CarrierConnectToUnit: the channel is joined on the answering side.
 */
public class CarrierRegistrationSucceeded extends CarrierControlPacket {
	public static final int ID = 13;

	@Override public int getID() { return ID; }

	public String unitID;
	public int channelID;

	public CarrierRegistrationSucceeded() {
	}

	public CarrierRegistrationSucceeded(CarrierConnectToUnit request) {
		unitID = request.unitID;
		// The channel is echoed back, so the requester can match it against its pending channel.
		channelID = request.channelID;
	}

	@Override public void invoke(CarrierControlPacketHandler h) {
		h.registrationSucceeded(this);
	}
}
