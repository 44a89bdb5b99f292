/*
 * Carries a host, a list of assignments and an assignment flag as control packet 8, dispatched to
 * organizationAssignments.
 */
package com.seltanex.protocols.carrier;

import java.util.List;

public class MsgOrganizationAssignments extends CarrierControlPacket
{
	public static final int ID = 8;
	
	public String host;
	public List<String> assignments;
	public boolean assignment;
	
	
	public int getID() { return ID; }
	
	
	public void invoke(CarrierControlPacketHandler h)
	{
		h.organizationAssignments(this);
	}

	
	public String toString()
	{
		// Labels the packet by the flag and counts the list, which must be non-null here.
		return "{Organization Assignments (" + (assignment ? "assignment" : "info") + ": " + assignments.size() + " orgs}";
	}
}
