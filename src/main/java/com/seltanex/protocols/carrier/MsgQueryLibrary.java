/*
 * Carries unitID, userID, a query flag and a string list as control packet 32, dispatched to
 * queryLibrary.
 */
package com.seltanex.protocols.carrier;

import java.util.ArrayList;

public class MsgQueryLibrary extends CarrierControlPacket
{
	public static final int ID = 32;
	
	public String unitID;
	public String userID;
	public boolean query;
	
	public ArrayList<String> list;
	
	@Override
	public int getID() { return ID; }
	
	public void invoke(CarrierControlPacketHandler h)
	{
		h.queryLibrary(this);
	}

}
