package com.seltanex.protocols.solarnetcontrol;

/**
 * Requests log entries, filtered by user, tag and time.
 */
public class MsgGetLogs extends SolarNetControlMessage
{
	public static final int ID = 19;

	public String username = null; // If this field is not included in the
									// message, all logs are returned.
	public String tag = null; // This optional field only returns logs with
								// specific tags.
	public long startDate; // A unix timestamp. Only logs newer than
							// startDate are returned.

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.getLogs(this);
	}
	
	public String toString()
	{
		return "{" + username + ", " + tag + ", " + startDate + "}";
	}
}
