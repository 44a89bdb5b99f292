package com.seltanex.render;

import com.seltanex.protocols.events.EventsDataSourceSubscriptionPacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;

/**
 * The sign's own data-source daemon, as renderers on the sign subscribe to it.
 */
public interface LocalSourceProvider
{
	/**
	 * The cancellation below ends what a subscription packet starts.
	 */
	void localSubscriptionPacket(EventsDataSourceSubscriptionPacket p);
	void localSubscriptionCancellationPacket(EventsSubscriptionCancellationPacket p);
}
