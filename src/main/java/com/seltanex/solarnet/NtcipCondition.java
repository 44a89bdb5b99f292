/*
 * Notification condition that calls notify once each time a message board's NTCIP status flips,
 * keeping the last state in statusGood so repeated equal readings stay silent.
 */
package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Entity;

/**
 * Tells when an NTCIP board's status turns bad or good.
 */
@Entity("notifications")
public class NtcipCondition extends NotificationCondition {
	public boolean statusGood = true;

	public NtcipCondition() {
		notificationTypeID = NOTIFICATION_ID_NTCIP;
	}

	@Override
	void evaluate(Asset a, boolean fetchDataIfNecessary) {
		if (!(a instanceof MessageBoard) || a.getTransientData().ntcipStatus == statusGood)
			return;
		// Flipped before notify so the message describes the new state.
		statusGood = !statusGood;
		notify(a, statusGood ? "The NTCIP status is normal again." : "The NTCIP status reports a problem.", 0);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof NtcipCondition && super.equals(o);
	}
}
