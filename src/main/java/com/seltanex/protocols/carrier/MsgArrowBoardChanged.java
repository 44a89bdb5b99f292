/*
 * Carries an id string as control packet 28; invoke hands it to arrowboardChanged.
 */
package com.seltanex.protocols.carrier;

public class MsgArrowBoardChanged extends CarrierControlPacket
{
	public static final int ID = 28;
	
	public String id;
	
	public int getID() { return ID; }
	
	
	public void invoke(CarrierControlPacketHandler h)
	{
		h.arrowboardChanged(this);
	}
}
