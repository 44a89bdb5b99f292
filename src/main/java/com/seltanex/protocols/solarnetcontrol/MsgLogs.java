/*
 * Returns a list of log entries together with a string-to-string accounts map; invoke dispatches
 * it to the handler's logs method.
 */
package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.solarnet.LogEntry;

import java.util.ArrayList;
import java.util.Map;

public class MsgLogs extends SolarNetControlMessage
{
	public static final int ID = 20;

	public ArrayList<LogEntry> log;
	public Map<String, String> accounts;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.logs(this);
	}
}
