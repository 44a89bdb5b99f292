/*
 * Joins a unit and a desk SourceProtocol through Loopback and checks that a data subscription from
 * the desk brings back a success packet and then a text data packet, in that order. Both handlers
 * are dynamic proxies that pass any packet argument to a consumer. The unit's consumer reacts to
 * subscriptions, and the desk's consumer queues everything it gets.
 */
package com.seltanex.protocols.events;

import static org.junit.Assert.assertEquals;

import com.seltanex.protocols.Loopback;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;

public class SourceProtocolTest {
	private Loopback loopback;

	@After
	public void stop() {
		loopback.close();
	}

	/** A handler that gives every packet it gets to the consumer. */
	private static EventsPacketHandler handler(Consumer<EventsPacket> consumer) {
		// Every interface method gets this same body, so handler methods added later need no
		// change here. Calls with no arguments, or whose first argument is not a packet, are
		// ignored and return null.
		return (EventsPacketHandler) Proxy.newProxyInstance(EventsPacketHandler.class.getClassLoader(),
			new Class<?>[] {EventsPacketHandler.class}, (proxy, method, args) -> {
				if (args != null && args[0] instanceof EventsPacket)
					consumer.accept((EventsPacket) args[0]);
				return null;
			});
	}

	@Test
	public void dataSubscriptionGetsItsSuccessAndItsData() throws Exception {
		SourceProtocol unit = new SourceProtocol(null, null, true, false, true);
		unit.addListener(handler(p -> {
			if (p instanceof EventsDataSourceSubscriptionPacket) {
				EventsDataSourceSubscriptionPacket s = (EventsDataSourceSubscriptionPacket) p;
				try {
					// Answers with subscription ID 7 and then sends one reading, both for the
					// first source requested.
					unit.subscriptionSuccess(s.getSourceIDs()[0], s.getArguments()[0], 7);
					unit.sendTextData(s.getSourceIDs()[0], "12.6");
				} catch (IOException ex) {
					throw new UncheckedIOException(ex);
				}
			}
		}));
		BlockingQueue<EventsPacket> atDesk = new LinkedBlockingQueue<>();
		SourceProtocol desk = new SourceProtocol(null, null, false, false, false);
		desk.addListener(handler(atDesk::add));
		loopback = new Loopback(unit, desk);

		// Only the source name and argument are checked below: "Temperature" and "F" come back as
		// the source ID and the argument.
		desk.subscribeData(0, 48, 27, 1, 1, 1, new String[] {"Temperature"}, new String[] {"F"}, new int[1]);
		EventsSubscriptionSuccessPacket success = (EventsSubscriptionSuccessPacket) atDesk.poll(5, TimeUnit.SECONDS);
		assertEquals("Temperature", success.getSourceID());
		assertEquals("F", success.getArgument());
		assertEquals(7, success.getSubscriptionID());
		EventsTextDataPacket data = (EventsTextDataPacket) atDesk.poll(5, TimeUnit.SECONDS);
		assertEquals("Temperature", data.getSourceID());
		assertEquals("12.6", data.getData());
	}
}
