/*
 * Base of the display-driver messages: each subclass serialises itself for a protocol version,
 * reports its type, and passes itself to its handler callback.
 */
package com.seltanex.protocols.displaydriver;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class DisplayDriverPacket {
	abstract public void write(DataOutputStream out,int version) throws IOException;

	abstract public int packetType();

	abstract public void runHandler(PacketHandler packetHandler);
}
