/*
 * Turns a message board's operational status into two notifications: one when a nonzero status
 * first appears, and one when it returns to zero. displayError remembers which of the two was sent
 * last, so each change is told only once.
 */
package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Entity;

/**
 * Tells when a message board's display reports an error, and when it works again.
 */
@Entity("notifications")
public class DisplayErrorNotification extends NotificationCondition {
	public boolean displayError = false;

	public DisplayErrorNotification() {
		this(false);
	}

	public DisplayErrorNotification(boolean mobile) {
		notificationTypeID = mobile ? MOBILE_NOTIFICATION_ID_DISPLAY_ERROR : NOTIFICATION_ID_DISPLAY_ERROR;
	}

	@Override
	void evaluate(Asset a, boolean fetchDataIfNecessary) {
		if (!(a instanceof MessageBoard))
			return;
		int status = a.getTransientData().operationalStatus;
		// A status that stays nonzero sends nothing more, even when its value changes.
		if (status != 0 && !displayError) {
			displayError = true;
			notify(a, "The display reports an error (status " + status + ").", 0);
		} else if (status == 0 && displayError) {
			displayError = false;
			notify(a, "The display is operating normally again.", 0);
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DisplayErrorNotification && super.equals(o);
	}
}
