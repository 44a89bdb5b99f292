/*
 * Raises lost-communication and regained-communication notices for an asset, with a ten-minute
 * grace period before the first lost notice.
 */
package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Entity;

@Entity(value="notifications")
public class LostCommunicationCondition extends NotificationCondition {
	private static final long GRACE_PERIOD = 10*60*1000;//10 minutes
	
	//State
	long notificationTime = -1;
	
	public LostCommunicationCondition() {
		super();
		this.notificationTypeID = "Lost Communication with Unit";
	}
	/**
	 * mobile only changes the notification type ID.
	 */
	public LostCommunicationCondition(boolean mobile) {
		super();
		if(mobile==true) {
			this.notificationTypeID = "M Lost Communication with Unit";
		} else {
			this.notificationTypeID = "Lost Communication with Unit";
		}
	}
	
	private final String lostNotice = "Lost communication with unit.";
	private final String regainNotice = "Regained communication with unit.";
	/**
	 * Example: a disconnect seen at t=0 sets the deadline to 600,000. Evaluations before then stay
	 * quiet, and later ones notify each time. Reconnecting clears the deadline and sends the
	 * regained notice whenever a deadline was set, even if no lost notice went out.
	 */
	@Override
	void evaluate(Asset a, boolean fetchDataIfNecessary) {
		if(a.isConnected()) {
			if(notificationTime != -1) {
				notificationTime = -1;
				notify(a, regainNotice, 1);
			}
		} else {
			long now = System.currentTimeMillis();
			if(notificationTime != -1) {
				if(notificationTime < now) notify(a, lostNotice, 1);
			} else {
				notificationTime = now + GRACE_PERIOD;
			}
		}
	}

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof LostCommunicationCondition)
        {
            return super.equals(o);
        }
        return false;
    }
}
