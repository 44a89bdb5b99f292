package com.seltanex.protocols.solarnetcontrol;

/**
 * The units of the current organization, in reply to MsgGetUnitList.
 */
public class MsgUnitList extends SolarNetControlMessage
{
	/**
	 * The wire type byte; SolarNetControlProtocol maps it to this class, so no other registered
	 * message may use 6.
	 */
	public static final int ID = 6;

	public Unit[] units;

	public static class Unit
	{
		public String id;
		public String name;
		public String connectionType;
		public String connectionAddress;
		public String password;
		public String description;
	}

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.unitList(this);
	}
}
