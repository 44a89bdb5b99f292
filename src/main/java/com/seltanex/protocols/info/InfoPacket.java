/*
 * Base of every info packet: write serialises the packet for a protocol version, and runHandler
 * dispatches it to the matching InfoPacketHandler method.
 */
package com.seltanex.protocols.info;

import java.io.DataOutput;
import java.io.IOException;

public abstract class InfoPacket
{
	public abstract void write(DataOutput out, int protocolVersion) throws IOException;
	public abstract void runHandler(InfoPacketHandler h);
}
