package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/**
 * A file request to the unit or its answer. Wire layout: type byte, u8 action, UTF file name, s32
 * length, data. The actions are named below: the unit answers GET with CONTENTS, LIST with
 * LISTING (text), GET_SIZE with SIZE (8 bytes) and GET_MD5 with MD5 (16 bytes); PUT and APPEND
 * carry a chunk of the file, SET_EXECUTABLE one byte (1 or 0).
 */
public class InfoFileManagementPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 0x1C;

	/**
	 * Action codes are written as one unsigned byte, so a value above 255 would keep only its low
	 * eight bits.
	 */
	static final int GET = 0, CONTENTS = 1, LISTING = 2, LIST = 3, PUT = 4, APPEND = 5, DELETE = 6,
			SIZE = 7, GET_SIZE = 8, MD5 = 9, GET_MD5 = 10, SET_EXECUTABLE = 11;

	private final int action;
	private final String file;
	private final byte[] data;

	public InfoFileManagementPacket(int action, String file, byte[] data)
	{
		this.action = action;
		this.file = file;
		this.data = data;
	}

	public InfoFileManagementPacket(DataInput in) throws IOException
	{
		action = in.readUnsignedByte();
		file = in.readUTF();
		// The s32 length sizes the buffer, and readFully waits for every byte or throws
		// EOFException if the stream ends first.
		data = new byte[in.readInt()];
		in.readFully(data);
	}

	public int getAction()
	{
		return action;
	}

	public String getFile()
	{
		return file;
	}

	public byte[] getData()
	{
		return data;
	}

	public long getDataAsLong()
	{
		// The first eight bytes are read big-endian, ByteBuffer's default order, as SIZE carries
		// them; fewer than eight bytes throws BufferUnderflowException.
		return ByteBuffer.wrap(data).getLong();
	}

	public void writeFile(File destination) throws IOException
	{
		Files.write(destination.toPath(), data);
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		out.writeByte(action);
		out.writeUTF(file);
		out.writeInt(data.length);
		out.write(data);
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.fileManagementPacket(this);
	}
}
