/*
 * Fieldless control packet 7; invoke dispatches it to requestOrganizationAssignments.
 */
package com.seltanex.protocols.carrier;

public class MsgRequestOrganizationAssignments extends CarrierControlPacket
{
	public static final int ID = 7;
	
	
	public int getID() { return ID; }
	
	
	public void invoke(CarrierControlPacketHandler h)
	{
		h.requestOrganizationAssignments(this);
	}
}
