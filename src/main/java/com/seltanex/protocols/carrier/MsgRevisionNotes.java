/*
 * Carries notes, a version, a last-seen date and three mode flags as control packet 40, dispatched
 * to revisionNotes.
 */
package com.seltanex.protocols.carrier;

public class MsgRevisionNotes extends CarrierControlPacket
{
	public static final int ID = 40;
	
	public long lastSeenDate = -1;
	
	public boolean query = false;
	public boolean acknowledgeNotes = false;
	public boolean setNotes = false;
	public String version;
	public String notes;

	

	@Override
	public int getID()
	{ return ID; }
	
	public void invoke(CarrierControlPacketHandler h)
	{
		h.revisionNotes(this);
	}
	
	
	public String toString()
	{
		// Prints the three flags and the version, then the notes on a new line.
		return "{" + query + ", " + acknowledgeNotes + ", " + setNotes + ", "+version+":\n"+notes+"}";
	}
}
