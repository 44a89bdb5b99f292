/*
 * Carries credentials and result fields as control packet 30, dispatched to the handler's
 * authenticate method.
 */
package com.seltanex.protocols.carrier;

public class MsgAuthenticate extends CarrierControlPacket
{
	public static final int ID = 30;
	
	public String orgName;
	public String username;
	public String password;
	public boolean success;
	public String userID;
	public String reason;
	
	
	public int getID() { return ID; }
	
	
	public void invoke(CarrierControlPacketHandler h)
	{
		h.authenticate(this);
	}
	
	
	/**
	 * Sums the same three fields equals compares, so equal packets hash alike; all three must be
	 * non-null.
	 */
	public int hashCode()
	{
		return orgName.hashCode() + username.hashCode() + password.hashCode();
	}
	
	
	/**
	 * success, userID and reason are ignored, so packets differing only in those compare equal.
	 */
	public boolean equals(Object o)
	{
		if ( o instanceof MsgAuthenticate )
		{
			return orgName.equals(((MsgAuthenticate)o).orgName) && 
				   username.equals(((MsgAuthenticate)o).username) &&
				   password.equals(((MsgAuthenticate)o).password);
		} else
			return false;
	}
	
	
	public String toString()
	{
		// The regex dot matches each character, so a password "abc" prints as "***".
		return orgName + "." + username  + ": " + password.replaceAll(".","*");
	}
}
