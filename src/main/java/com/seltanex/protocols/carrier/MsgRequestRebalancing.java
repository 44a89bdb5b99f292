package com.seltanex.protocols.carrier;

/**
 * Asks for the organizations to be rebalanced across the servers.
 */
public class MsgRequestRebalancing extends CarrierControlPacket
{
	public static final int ID = 22;
	
	// Does the caller want an update for organizations which don't have an assignment?
	public boolean missingAssignments = false;
	
	public int getID() { return ID; }
	
	
	public void invoke(CarrierControlPacketHandler h)
	{
		h.rebalanceRequested(this);
	}
	
	
	public String toString()
	{
		return "{Request Rebalancing}";
	}
}
