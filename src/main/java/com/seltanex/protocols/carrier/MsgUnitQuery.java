package com.seltanex.protocols.carrier;

import java.util.ArrayList;

public final class MsgUnitQuery extends CarrierControlPacket
{
	public static final int ID = 0x1F;
	public int getID() { return ID; }
		
	public String queryID;	// The DB ID for this query.
	
	public String userID;
	public String unitID;
	/**
	 * The batch range and queryID are passed to the handler as separate arguments rather than read
	 * from the packet.
	 */
	public int batchStart;	// Starting batch number (for requesting more units than fit in one message.)
	public int batchEnd;	// Ending batch number (for requesting more units than fit in one message.)
	
	public ArrayList<UnitInfo> units;
	public int numUnits;
	
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.unitQuery(this, queryID, batchStart, batchEnd);
	}
}
