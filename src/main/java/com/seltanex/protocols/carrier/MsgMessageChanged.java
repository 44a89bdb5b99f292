/*
 * Carries orgID, libraryID, a message ID and message name as control packet 20, dispatched to
 * messageChanged.
 */
package com.seltanex.protocols.carrier;

public class MsgMessageChanged extends CarrierControlPacket
{
	public static final int ID = 20;
	
	public String orgID;
	public String libraryID;
	public String messageID;
	public String messageName;
	
	public int getID() { return ID; }
	
	
	public void invoke(CarrierControlPacketHandler h)
	{
		h.messageChanged(this);
	}
}
