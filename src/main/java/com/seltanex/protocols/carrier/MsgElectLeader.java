/*
 * Carries one stage of a leader election as control packet 3, dispatched to electLeader; stage
 * indexes STAGE_NAMES, so it must stay within 0 to 2 for toString and getStageName.
 */
package com.seltanex.protocols.carrier;

public class MsgElectLeader extends CarrierControlPacket
{
	public static final int ID = 3;
	public static final int STAGE_WANT_ELECTION = 0;
	public static final int STAGE_CHECK_IN      = 1;
	public static final int STAGE_ELECT_LEADER  = 2;
	public static final String STAGE_NAMES[] = { "Want Election", "Check In", "Elect leader" };
	
	public int stage;
	public long timestamp;
	public String exclude;
	public String leaderName;
	public boolean shuttingDown;
	public long electionID;
	
	
	public int getID() { return ID; }
	
	
	public void invoke(CarrierControlPacketHandler h)
	{
		h.electLeader(this);
	}
	
	
	public boolean outOfDate()
	{
		// Stale once more than 2000 ms old: timestamp 10000 is out of date at 12001 but not at
		// 12000.
		return timestamp + 2000 < System.currentTimeMillis();
	}
	
	
	public String toString()
	{
		return String.format("{%s: %s at %tT}", STAGE_NAMES[stage], (leaderName == null ? "" : leaderName), timestamp);
	}
	
	
	public String getStageName() {
		return STAGE_NAMES[stage];
	}
}
