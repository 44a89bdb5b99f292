/*
 * Carries a log text and a list of log summaries as control packet 26, dispatched to debugLog;
 * LogDescription flattens a SolarNetDebugLog into plain fields.
 */
package com.seltanex.protocols.carrier;

import com.seltanex.solarnet.SolarNetDebugLog;

import java.net.InetAddress;
import java.util.List;

public class MsgDebugLog extends CarrierControlPacket
{
	public static final int ID = 26;
	
	public String log;
	
	public List<LogDescription> list;
	
	public int getID() { return ID; }
	
	
	public void invoke(CarrierControlPacketHandler h)
	{
		h.debugLog(this);
	}
	
	
	public static class LogDescription
	{
		public LogDescription() {}
		
		
		/**
		 * Copies the source record's fields, turning its id into a string through toString.
		 */
		public LogDescription(SolarNetDebugLog log)
		{
			this.organization = log.orgName;
			this.username     = log.username;
			this.id           = log.id.toString();
			this.startDate    = log.dateStarted;
			this.endDate      = log.dateFinished;
			this.clientAddress = log.clientAddress;
		}
		
		
		public String organization;
		public String username;

		public String id;
		public long startDate;
		public long endDate;
		
		public InetAddress clientAddress;
		
		
		public String toString()
		{
			// Both longs print as full dates via %tc; organization and username are left-aligned
			// in 48- and 32-character columns, and a missing address shows as unknown.
			return String.format("%tc to %tc    %-48s    %-32s    %s", startDate, endDate, organization, username, (clientAddress != null ? clientAddress : "unknown"));
		}
	}
}
