/*
 * Notification condition that alerts its user when a message board starts playing a sequence with
 * a different title, or when an arrow board switches pattern. evaluate compares the asset's
 * current state with the last value it recorded, stores the new value and calls the inherited
 * notify, which sends the notice and saves the condition.
 */
package com.seltanex.solarnet;

import com.seltanex.formats.Sequence;

import org.mongodb.morphia.annotations.Entity;

/**
    Notification type that tells you when a message board has changed to a
    different message than it was previously showing.
    
    @see NotificationCondition
    @see SolarNetNotifier
 *
 */
@Entity("notifications")
public class MessageChangedCondition extends NotificationCondition
{
    /**
     * The title starts as an empty string, so the first non-empty title seen triggers a notice.
     * The pattern starts at -1, so any first non-negative pattern triggers one.
     */
    public String lastDisplayedMessage = "";
    public int lastDisplayedPattern = -1;

    public MessageChangedCondition()
    {
        notificationTypeID = NotificationCondition.NOTIFICATION_ID_MESSAGE_CHANGED;
    }

    /**
     * The mobile flag selects the mobile type ID, which sendMessage uses to route notices to the
     * mobile notifier instead of the user's account.
     */
    public MessageChangedCondition(boolean mobile) {
        if (mobile) {
            notificationTypeID = NotificationCondition.MOBILE_NOTIFICATION_ID_MESSAGE_CHANGED;
        } else {
            notificationTypeID = NotificationCondition.NOTIFICATION_ID_MESSAGE_CHANGED;
        }

    }


    @Override
    void evaluate(Asset a, boolean fetchDataIfNecessary)
    {
    	if (a instanceof MessageBoard)
    	{
	    	MessageBoard m = (MessageBoard)a;

	        Sequence currentlyPlaying = m.getCurrentlyPlaying(0, fetchDataIfNecessary);

	        // With no sequence for slot 0, the stored title stays unchanged and nothing is sent.
	        if (currentlyPlaying == null) {
	            return;
	        }

	        String currentTitle = currentlyPlaying.getTitle();

	        if (!lastDisplayedMessage.equals(currentTitle))
	        {
	            // Update this
	            lastDisplayedMessage = currentTitle;

	            // Send the alert
	            notify(a, " now showing "+currentTitle, 0);
	        }
    	}

    	if (a instanceof ArrowBoard)
    	{
    		ArrowBoard arrowBoard = (ArrowBoard) a;

    		int pattern = arrowBoard.getPattern();
    		if (pattern != lastDisplayedPattern)
    		{
    			lastDisplayedPattern = pattern;
    			// The pattern number indexes PATTERN_NAMES to produce readable text; for example,
    			// the change is reported as " now showing " followed by that pattern's name.
    			notify(a, " now showing " + ArrowBoard.PATTERN_NAMES[pattern], 0);
    		}
    	}
    }

	@Override
	public boolean equals(Object o) {
		// Requires this exact type plus the base checks on type ID, user, scope and mobile id. The
		// last title and pattern are not compared.
		return (o instanceof MessageChangedCondition) && super.equals(o);
	}
}
