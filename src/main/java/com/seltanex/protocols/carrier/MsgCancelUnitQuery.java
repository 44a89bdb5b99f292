/*
 * Carries a query ID as control packet 46; invoke hands it to cancelUnitQuery.
 */
package com.seltanex.protocols.carrier;

public class MsgCancelUnitQuery extends CarrierControlPacket{

	public static final int ID = 46;
	
	public String queryID;

	@Override
	public int getID()
	{ return ID; }
	
	
	public void invoke(CarrierControlPacketHandler h)
	{
		h.cancelUnitQuery(this);
	}
}
