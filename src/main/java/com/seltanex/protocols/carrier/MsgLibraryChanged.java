/*
 * Carries orgID and libraryID as control packet 27, dispatched to the handler's libraryChanged.
 */
package com.seltanex.protocols.carrier;

public class MsgLibraryChanged extends CarrierControlPacket
{
	public static final int ID = 27;
	
	public String orgID;
	public String libraryID;
	
	public int getID() { return ID; }
	
	
	public void invoke(CarrierControlPacketHandler h)
	{
		h.libraryChanged(this);
	}
}
