package com.seltanex.protocols.carrier;

public class MsgSetTermsAndConditions extends CarrierControlPacket
{
	public static final int ID = 0x27;
	public int getID() { return ID; }
	
	// Query for terms and conditions
	public boolean query = true;
	public boolean smartzone = false;
	public boolean agree = false;
	// If non null then this is the terms and conditions.
	public String terms;
	public boolean agreed = false;
	public long termsPublicationDate;

	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.termsAndConditions(this);
	}
}
