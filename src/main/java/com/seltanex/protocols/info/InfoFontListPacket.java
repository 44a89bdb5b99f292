package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The unit's font list (the text of its fontList.txt). Sent to the unit it sets the font set, and
 * the unit answers with its new list. Wire layout: type byte, s32 length, UTF-8 bytes.
 */
public class InfoFontListPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 0x11;

	private final String text;

	public InfoFontListPacket(String text)
	{
		this.text = text;
	}

	public InfoFontListPacket(DataInput in) throws IOException
	{
		// The length counts UTF-8 bytes, not characters, and unlike writeUTF this prefix has no 64
		// KB limit.
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		text = new String(data, StandardCharsets.UTF_8);
	}

	public String getText()
	{
		return text;
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		// The text is encoded before anything is written, so the length prefix is the exact byte
		// count.
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		out.writeByte(PACKET_TYPE);
		out.writeInt(data.length);
		out.write(data);
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.fontListPacket(this);
	}
}
