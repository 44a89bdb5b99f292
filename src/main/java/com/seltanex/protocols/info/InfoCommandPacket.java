package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A named command for the unit; the unit answers with a command packet of the same id whose
 * parameter is the result.
 */
public class InfoCommandPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 0x1D;

	private final String command;
	private final int id;
	private final String parameter;

	public InfoCommandPacket(String command, int id, String parameter)
	{
		this.command = command;
		this.id = id;
		this.parameter = parameter;
	}

	public InfoCommandPacket(DataInput in) throws IOException
	{
		command = in.readUTF();
		// The s32 id pairs a command with its answer, and the unit's reply carries the same id.
		id = in.readInt();
		parameter = in.readUTF();
	}

	public String getCommand()
	{
		return command;
	}

	public int getId()
	{
		return id;
	}

	public String getParameter()
	{
		return parameter;
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		out.writeUTF(command);
		out.writeInt(id);
		// The parameter goes last, after the id, which is the order the reading constructor
		// expects.
		out.writeUTF(parameter);
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.commandPacket(this);
	}
}
