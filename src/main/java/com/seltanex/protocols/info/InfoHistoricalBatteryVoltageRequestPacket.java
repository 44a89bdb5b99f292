/*
 * Asks for battery voltage history from startDate on. The date is sent as four bytes of seconds
 * past the same DATE_OFFSET the response uses, and reading turns the unsigned value back into
 * milliseconds.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class InfoHistoricalBatteryVoltageRequestPacket extends InfoPacket
{
	private static final long DATE_OFFSET = 1400000000;
	public static final int ID = 0x2a;

	public final long startDate;
	
	public InfoHistoricalBatteryVoltageRequestPacket(DataInput in) throws IOException
	{
		this.startDate = 1000L * (DATE_OFFSET + (in.readInt() & 0xffffffffL));
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		writePacket(out, protocolVersion, startDate);
	}

	public static void writePacket(DataOutput out, int protocolVersion, long startDate) throws IOException
	{
		out.writeByte(ID);
		long epoch_seconds = startDate/1000;
		// Dates at or before the offset are sent as 0. For example, 1400000500123 gives 1400000500
		// seconds, which is sent as 500 and read back as 1400000500000.
		if(epoch_seconds <= DATE_OFFSET)
			out.writeInt(0);
		else 
			out.writeInt((int)(epoch_seconds - DATE_OFFSET));
	}
	
	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.historicalBatteryVoltageRequestPacket(this);
	}
}
