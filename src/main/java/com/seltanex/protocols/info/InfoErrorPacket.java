/*
 * Carries one error message as a modified UTF-8 string after the type byte and passes it to the
 * handler's errorPacket callback.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoErrorPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 0x07;

	public final String message;

	public InfoErrorPacket(DataInput in) throws IOException
	{
		message = in.readUTF();
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		out.writeUTF(message);
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.errorPacket(this);
	}
}
