/*
 * Notice that a unit was created or updated, dispatched to the handler's unitChanged.
 */
package com.seltanex.protocols.carrier;

public class MsgUnitChanged extends CarrierControlPacket
{
	public static final int ID = 0x12;
	public int getID() { return ID; }
	
	public String orgID;
	public String unitID;
	public int assetType;
	public boolean update;
	
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.unitChanged(this);
	}
	
	/**
	 * The update flag picks the word, e.g. {create => u1 in o1(3)} when update is false.
	 */
	public String toString()
	{
		return "{"+(update?"update":"create")+" => "+unitID+" in "+orgID+"("+assetType+")}";
	}
}
