package com.seltanex.protocols.carrier;

/**
 * Sent both for new and for updated organizations; update tells them apart.
 */
public class MsgNewOrganization extends CarrierControlPacket
{
	public static final int ID = 16;
	
	public String orgID;
	
	// True if this message is for an updated organization, false if it is for a newly created organization
	public boolean update;
	
	public int getID() { return ID; }
	
	
	public void invoke(CarrierControlPacketHandler h)
	{
		h.newOrganization(this);
	}
}
