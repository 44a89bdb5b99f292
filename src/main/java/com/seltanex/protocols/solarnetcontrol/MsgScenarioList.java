package com.seltanex.protocols.solarnetcontrol;

/**
 * The SmartZone scenarios of an organization. A query asks for them all; updates store
 * scenarios and deletes remove them by ID. A scenario's rules each join conditions on sensor
 * sources (all of them with "and", any of them otherwise) and name the actions to take when
 * they hold.
 */
public class MsgScenarioList extends SolarNetControlMessage
{
	public static final int ID = 21;

	/**
	 * False unless the message is a query for all scenarios.
	 */
	public boolean query = false;
	public ScenarioMsg[] scenarios;
	public ScenarioMsg[] updates;
	public String[] deletes;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.scenarioList(this);
	}

	public static final class ScenarioMsg
	{
		public String scenarioID;
		public String title;
		public String jobsiteTitle;
		public boolean active;
		/**
		 * Rule, condition and action arrays start empty, never null, unless assigned null.
		 */
		public ScenarioRule[] rules = new ScenarioRule[0];

		@Override
		public String toString()
		{
			// Gives the title alone, null when unset.
			return title;
		}
	}

	public static final class ScenarioRule
	{
		/**
		 * True: all conditions must hold; false: any one is enough.
		 */
		public boolean and;
		public ScenarioCondition[] sources = new ScenarioCondition[0];
		public ScenarioAction[] actions = new ScenarioAction[0];
	}

	/** Holds while the source's value (filtered) lies within min and max. */
	public static final class ScenarioCondition
	{
		public String id;
		public ScenarioSource source;
		public ScenarioFilter filter;
		public double min;
		public double max;
	}

	/** A sensor: its ID and MsgItsDataSources.ItsSource type. */
	public static final class ScenarioSource
	{
		public String sourceID;
		public int type;
		public String name;
	}

	/** Type 0 takes the latest reading; type 1 averages the readings of the last param minutes. */
	public static final class ScenarioFilter
	{
		public int type;
		public double param;
	}

	/** Type 0 e-mails the user named by target; type 1 shows message on the board whose ID is target. */
	public static final class ScenarioAction
	{
		/**
		 * Match the values of type.
		 */
		public static final int EMAIL = 0;
		public static final int MESSAGE_BOARD = 1;

		public String id;
		public int type;
		public String target;
		public String targetName;
		public String subject;
		public String message;
	}
}
