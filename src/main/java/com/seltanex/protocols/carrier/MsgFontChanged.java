/*
 * Carries a font ID and identifier bytes as control packet 23, dispatched to fontChanged.
 */
package com.seltanex.protocols.carrier;

public class MsgFontChanged extends CarrierControlPacket
{
	public static final int ID = 23;
	
	public String fontID;
	public byte[] identifier;
	
	public int getID() { return ID; }
	
	
	public void invoke(CarrierControlPacketHandler h)
	{
		h.fontChanged(this);
	}
}
