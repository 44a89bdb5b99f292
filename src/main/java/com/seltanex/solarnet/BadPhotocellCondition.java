/*
 * Sends a notification each time a message board's reported photocell state changes. The field
 * failed holds the state last notified about, so each change is notified once; for example, failed
 * false and a report of failure flips it to true and sends "has failed".
 */
package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Entity;

/**
 * Tells when a message board reports its photocell failed, and when it works again.
 */
@Entity("notifications")
public class BadPhotocellCondition extends NotificationCondition {
	public boolean failed = false;

	public BadPhotocellCondition() {
		this(false);
	}

	public BadPhotocellCondition(boolean mobile) {
		notificationTypeID = mobile ? MOBILE_NOTIFICATION_ID_BAD_PHOTOCELL : NOTIFICATION_ID_BAD_PHOTOCELL;
	}

	@Override
	void evaluate(Asset a, boolean fetchDataIfNecessary) {
		// Other kinds of unit and unchanged states return at once without notifying.
		if (!(a instanceof MessageBoard) || a.getTransientData().photocellFailed == failed)
			return;
		failed = !failed;
		notify(a, failed ? "The photocell has failed." : "The photocell is working again.", 0);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BadPhotocellCondition && super.equals(o);
	}
}
