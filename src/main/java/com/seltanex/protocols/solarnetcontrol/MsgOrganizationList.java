/*
 * Lists organizations with their enabled state, unit counts by status, enterprise and ntcip flags
 * and master server; invoke routes the message to the handler's organizationList method.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgOrganizationList extends SolarNetControlMessage
{
	public static final int ID = 16;

	public Organization[] organizations;

	public static class Organization
	{
		public String id;
		public boolean enabled;
		public String name; // Human readable.
		public String comment;
		public int unitCount;
		public int undeletedUnitCount;
		public int activeUnitCount;
		public int connectedUnitCount;
		public boolean enterprise;
		public boolean ntcip;
		public String masterServer;

		/**
		 * Returns only the name, so wherever an organization is printed or listed, its
		 * human-readable name appears.
		 */
		public String toString()
		{
			return name;
		}
	}
	
	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.organizationList(this);		
	}
}
