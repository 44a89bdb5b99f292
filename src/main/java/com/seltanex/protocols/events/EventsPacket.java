package com.seltanex.protocols.events;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Base of all source protocol messages; write puts the packet's type byte first, then its body.
 */
public abstract class EventsPacket {

	/**
	 * Each subclass calls the handler method for its own kind.
	 */
	public abstract void runHandler(EventsPacketHandler packetHandler);

	/**
	 * Every write shown ignores version.
	 */
	public abstract void write(DataOutput out, int version) throws IOException;

}
