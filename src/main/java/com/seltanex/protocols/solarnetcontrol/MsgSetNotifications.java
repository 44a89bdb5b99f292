package com.seltanex.protocols.solarnetcontrol;

import java.util.ArrayList;

/**
 * Notification settings by groups of units: each group adds and removes conditions on all its
 * units. The server answers MsgGetNotifications with one group per unit. Groups, units and
 * notifications are collected with the add methods and packed into the arrays by finalize().
 */
public class MsgSetNotifications extends SolarNetControlMessage
{
	public static final int ID = 17;

	public NotificationGroup[] notifications = new NotificationGroup[0];
	/**
	 * transient, so only the packed arrays are sent, never the working lists.
	 */
	private transient ArrayList<NotificationGroup> groups = new ArrayList<NotificationGroup>();

	public void addNotifications(NotificationGroup group)
	{
		groups.add(group);
	}

	/** Packs what the add methods collected into the arrays that are sent. */
	@Override
	public void finalize()
	{
		notifications = groups.toArray(new NotificationGroup[groups.size()]);
		for (NotificationGroup g : notifications)
			g.pack();
	}

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.setNotifications(this);
	}

	public static class NotificationGroup
	{
		public String[] unitIDs = new String[0];
		public Notification[] addNotifications = new Notification[0];
		public Notification[] removeNotifications = new Notification[0];
		private transient ArrayList<String> units = new ArrayList<String>();
		private transient ArrayList<Notification> added = new ArrayList<Notification>();
		private transient ArrayList<Notification> removed = new ArrayList<Notification>();

		public void addUnit(String unitID)
		{
			units.add(unitID);
		}

		public void add(Notification n)
		{
			added.add(n);
		}

		public void remove(Notification n)
		{
			removed.add(n);
		}

		/**
		 * Copies; a later add shows only after another pack.
		 */
		void pack()
		{
			unitIDs = units.toArray(new String[units.size()]);
			addNotifications = added.toArray(new Notification[added.size()]);
			removeNotifications = removed.toArray(new Notification[removed.size()]);
		}

		/** A condition type with its parameters. */
		public static class Notification
		{
			public String condition;
			public int[] intParameters;
			public double[] doubleParameters;
			public String[] stringParameters;

			public Notification()
			{
			}

			public Notification(String condition, int[] intParameters, double[] doubleParameters, String[] stringParameters)
			{
				this.condition = condition;
				this.intParameters = intParameters;
				this.doubleParameters = doubleParameters;
				this.stringParameters = stringParameters;
			}

			/**
			 * First entry whose condition matches, or null; condition and list must not be null.
			 */
			public static Notification findNotification(Notification[] list, String condition)
			{
				for (Notification n : list) {
					if (condition.equals(n.condition))
						return n;
				}
				return null;
			}
		}
	}
}
