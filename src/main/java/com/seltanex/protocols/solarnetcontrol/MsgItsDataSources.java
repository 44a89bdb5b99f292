/*
 * Lists data sources, each with a type code, ID, name and coordinates, plus string add and remove
 * lists and a query flag. invoke routes the message to the handler's itsDataSources method.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgItsDataSources extends SolarNetControlMessage
{
	public static final int ID = 37;

	public ItsSource[] sources = null;
	public boolean query = false;
	
	public String[] addList = null;
	public String[] removeList = null;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.itsDataSources(this);
	}
	
	public static final class ItsSource
	{
		/**
		 * Type codes for ItsSource.type. getUnits maps each of them to a unit label, and CALENDAR
		 * and TIME both give "time".
		 */
		public static final int RADAR = 0;
		public static final int THERMOMETER = 1;
		public static final int CALENDAR = 2;
		public static final int TIME = 3;

		public int type;
		public String id; // i.e. stid.raw
		public String name; // i.e. RADAR Eastbound county road
		public double latitude;
		public double longitude;

		public String toString()
		{
			return name;
		}
		
		/**
		 * Two sources are equal when their types match, their id and name are each both null or
		 * equal, and each coordinate differs by less than 0.00001. For example, latitudes
		 * 45.000001 and 45.000009 match. A null or non-ItsSource argument gives false.
		 */
		public boolean equals( Object o )
		{
			if( o instanceof ItsSource )
			{
				ItsSource other = (ItsSource) o;
				return type == other.type && (id == other.id || (id != null && id.equals(other.id))) && (name == other.name || (name != null && name.equals(other.name))) && (Math.abs(latitude - other.latitude) < 1.0E-5) && (Math.abs(longitude - other.longitude) < 1.0E-5);
			}
			else
				return false;
		}

		/**
		 * A type code outside the four constants gives "[unknown]" rather than failing.
		 */
		public String getUnits()
		{
			if( type == RADAR )
				return "speed";
			else if( type == THERMOMETER )
				return "temp";
			else if( type == CALENDAR )
				return "time";
			else if( type == TIME )
				return "time";
			else
				return "[unknown]";
		}
	}
}
