package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Entity;

/**
 * Tells when the server is connected to a unit again after it was not.
 */
@Entity("notifications")
public class RegainedCommunicationCondition extends NotificationCondition {
	/**
	 * True while the unit is known to be unreachable.
	 */
	public boolean lost = false;

	private RegainedCommunicationCondition() {
	}

	/** There is only the mobile kind. */
	public RegainedCommunicationCondition(boolean mobile) {
		notificationTypeID = MOBILE_NOTIFICATION_ID_REGAINED_COMMUNICATION;
	}

	@Override
	void evaluate(Asset a, boolean fetchDataIfNecessary) {
		boolean connected = a.isConnected();
		// Nothing happens while the link is in the state last seen.
		if (connected == !lost)
			return;
		// A loss is only saved, with no notification, so that the regain can be told later.
		lost = !connected;
		if (connected)
			notify(a, "Regained communication with unit.", 1);
		else
			save();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RegainedCommunicationCondition && super.equals(o);
	}
}
