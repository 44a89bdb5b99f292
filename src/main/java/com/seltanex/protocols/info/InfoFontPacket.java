package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * One font file of the unit, the answer to InfoGetFontPacket. Wire layout: type byte, UTF name,
 * s32 length, the file's bytes.
 */
public class InfoFontPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 0x19;

	private final String name;
	private final byte[] data;

	/** The data is the font file's bytes. */
	public InfoFontPacket(String name, byte[] data)
	{
		this.name = name;
		this.data = data;
	}

	public InfoFontPacket(DataInput in) throws IOException
	{
		name = in.readUTF();
		// The s32 length is the font file's size in bytes, and readFully waits for all of them.
		data = new byte[in.readInt()];
		in.readFully(data);
	}

	public String getName()
	{
		return name;
	}

	public void writeData(File file) throws IOException
	{
		// Files.write creates the file, or truncates an existing one, before writing the bytes.
		Files.write(file.toPath(), data);
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		out.writeUTF(name);
		out.writeInt(data.length);
		out.write(data);
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.fontPacket(this);
	}
}
