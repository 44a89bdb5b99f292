/*
 * Packet passed to the handler's validateKey with organization name, user ID and key. validKey
 * starts false until something sets it.
 */
package com.seltanex.protocols.carrier;

public class MsgValidateApiKey extends CarrierControlPacket
{
	public static final int ID = 0x2B;
	public int getID() { return ID; }

	private static final String LOG_ID = "MSG_VALIDATE_API_KEY";

	public String orgName;
	public String userId;
	public String key;
	public boolean validKey = false;
	
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.validateKey(this);
	}

}
