/*
 * Builds or decodes a request for energy management log entries. The wire body is four booleans,
 * one per series, then the s32 count and the s32 interval. InfoProtocol.requestEmsDataLog is the
 * shown sender.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Asks for the last count entries of the energy management log, one every interval entries, with
 * the series chosen by the flags.
 */
public class InfoEmsDataLogRequestPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 0x22;

	public final boolean batteryVolts, batteryWatts, solarVolts, solarWatts;
	public final int count, interval;

	public InfoEmsDataLogRequestPacket(boolean batteryVolts, boolean batteryWatts, boolean solarVolts, boolean solarWatts, int count, int interval)
	{
		this.batteryVolts = batteryVolts;
		this.batteryWatts = batteryWatts;
		this.solarVolts = solarVolts;
		this.solarWatts = solarWatts;
		this.count = count;
		this.interval = interval;
	}

	public InfoEmsDataLogRequestPacket(DataInput in) throws IOException
	{
		// Java evaluates arguments left to right, so the fields are read in the same order write
		// puts them out.
		this(in.readBoolean(), in.readBoolean(), in.readBoolean(), in.readBoolean(), in.readInt(), in.readInt());
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		// The type byte goes first so InfoProtocol.readPacket can pick the decoder; the stream
		// constructor expects it to be consumed already.
		out.writeByte(PACKET_TYPE);
		out.writeBoolean(batteryVolts);
		out.writeBoolean(batteryWatts);
		out.writeBoolean(solarVolts);
		out.writeBoolean(solarWatts);
		out.writeInt(count);
		out.writeInt(interval);
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.emsDataLogRequestPacket(this);
	}
}
