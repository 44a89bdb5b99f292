package com.seltanex.protocols.events;

/**
 * Receiver of decoded source protocol packets. Implementers define every callback; the ones a
 * client does not expect stay empty.
 */
public interface EventsPacketHandler
{
	// Which sources exist.
	void descriptionPacket(EventsEventDescriptionPacket p);
	void textSourceInformationPacket(EventsTextSourceInformationPacket p);
	void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket p);
	void sourceUnavailablePacket(EventsSourceUnavailablePacket p);
	void notificationPacket(EventsEventSourceNotificationRequestPacket p);
	/**
	 * Two overloads share this name; a handler tells the event and data requests apart by
	 * parameter type.
	 */
	void notificationPacket(EventsDataSourceNotificationRequestPacket p);

	// Events: filters (protocol version 0) and subscriptions.
	void filterPacket(EventsFilterPacket p);
	void filterCancellationPacket(EventsFilterCancellationPacket p);
	/**
	 * Event subscriptions and their cancellations arrive as the filter packet classes, with the
	 * flag set.
	 */
	void subscriptionPacket(EventsFilterPacket p);
	void subscriptionCancellationPacket(EventsFilterCancellationPacket p);
	void eventPacket(EventsEventPacket p);

	// Data for dynamic text and graphics.
	void subscriptionPacket(EventsDataSourceSubscriptionPacket p);
	void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket p);
	void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p);
	void invalidArgumentPacket(EventsInvalidArgumentPacket p);
	void dataRequestPacket(EventsDataRequestPacket p);
	void textDataPacket(EventsTextDataPacket p);
	void graphicsDataPacket(EventsGraphicsDataPacket p);

	// Between the daemon and the source programs that feed it.
	void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket p);
	void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket p);
	void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket p);
	void argumentPacket(EventsArgumentPacket p);

	/**
	 * SourceProtocol calls these outside packet dispatch and without a per-listener catch, so an
	 * exception here stops later listeners.
	 */
	void connectionClosed();
	void connectionOpened();
}
