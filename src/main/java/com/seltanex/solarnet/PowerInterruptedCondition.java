package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Entity;

/**
 * Tells when a message board's uptime starts over, that is when its power was interrupted.
 */
@Entity("notifications")
public class PowerInterruptedCondition extends NotificationCondition {
	/**
	 * -1 until the first reading, so that reading only sets the baseline and never reports a
	 * restart.
	 */
	public long lastUptime = -1;

	private PowerInterruptedCondition() {
	}

	/** There is only the mobile kind. */
	public PowerInterruptedCondition(boolean mobile) {
		notificationTypeID = MOBILE_NOTIFICATION_ID_POWER_INTERRUPTED;
	}

	@Override
	void evaluate(Asset a, boolean fetchDataIfNecessary) {
		if (!(a instanceof MessageBoard))
			return;
		long uptime = ((MessageBoard) a).getUptime(fetchDataIfNecessary);
		// A negative uptime is no reading, and an unchanged one tells nothing new; both leave the
		// state as it is.
		if (uptime < 0 || uptime == lastUptime)
			return;
		// Uptime 5000 followed by 120 counts as a restart.
		boolean restarted = lastUptime >= 0 && uptime < lastUptime;
		lastUptime = uptime;
		if (restarted)
			notify(a, "The unit's power was interrupted.", 1);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PowerInterruptedCondition && super.equals(o);
	}
}
