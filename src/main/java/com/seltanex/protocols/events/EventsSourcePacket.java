package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.IOException;

/**
 * A packet about one source of the daemon, as a client lists them. Such packets of any kind
 * sort and compare by source id, and each also equals the String of its source id, so a list of
 * them can be searched by id.
 */
public abstract class EventsSourcePacket extends EventsPacket implements Comparable<EventsSourcePacket> {

	protected final String sourceID;

	protected EventsSourcePacket(DataInput in) throws IOException {
		sourceID = in.readUTF();
	}

	protected EventsSourcePacket(String sourceID) {
		this.sourceID = sourceID;
	}

	public String getSourceID() {
		return sourceID;
	}

	@Override
	public int compareTo(EventsSourcePacket o) {
		return sourceID.compareTo(o.sourceID);
	}

	@Override
	public boolean equals(Object o) {
		// Equality with a String holds only when this equals is the one called; String.equals
		// returns false for a packet.
		if (o instanceof String)
			return sourceID.equals(o);
		// Packets of different kinds with the same id are equal, which keeps equals in line with
		// compareTo and hashCode.
		return o instanceof EventsSourcePacket && sourceID.equals(((EventsSourcePacket)o).sourceID);
	}

	@Override
	public int hashCode() {
		return sourceID.hashCode();
	}

	@Override
	public String toString() {
		return sourceID;
	}
}
