/*
 * Tracks whether a unit's projected runtime is under 48 hours and notifies once on each crossing
 * of that line, in either direction.
 */
package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Entity;

/**
 * Tells when a unit's projected runtime drops under two days, and when it is back above.
 */
@Entity("notifications")
public class ShortProjectedRuntimeCondition extends NotificationCondition {
	private static final double THRESHOLD_HOURS = 48;

	public boolean shortRuntime = false;

	public ShortProjectedRuntimeCondition() {
		this(false);
	}

	public ShortProjectedRuntimeCondition(boolean mobile) {
		notificationTypeID = mobile ? MOBILE_NOTIFICATION_ID_SHORT_PROJECTED_RUNTIME : NOTIFICATION_ID_SHORT_PROJECTED_RUNTIME;
	}

	@Override
	void evaluate(Asset a, boolean fetchDataIfNecessary) {
		double hours = a.getProjectedRuntime(fetchDataIfNecessary);
		// A negative projection is skipped and leaves shortRuntime as it was.
		if (hours < 0)
			return;
		// shortRuntime limits notices to crossings: readings of 47 then 30 hours notify once, and
		// exactly 48 counts as back above.
		if (hours < THRESHOLD_HOURS && !shortRuntime) {
			shortRuntime = true;
			notify(a, String.format("The projected runtime is down to %.0f hours.", hours), 0);
		} else if (hours >= THRESHOLD_HOURS && shortRuntime) {
			shortRuntime = false;
			notify(a, String.format("The projected runtime is back to %.0f hours.", hours), 0);
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ShortProjectedRuntimeCondition && super.equals(o);
	}
}
