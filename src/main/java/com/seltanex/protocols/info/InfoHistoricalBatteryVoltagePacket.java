/*
 * Carries daily average battery voltages: a one-byte record count, then for each record a
 * four-byte date and a two-byte millivolt value. In memory a date is held in milliseconds, but on
 * the wire it is whole seconds past DATE_OFFSET, so the constructor and writePacket convert in
 * opposite directions. Reading starts after the ID byte, which only writePacket emits, and the
 * protocol version never changes the layout.
 */
package com.seltanex.protocols.info;

import com.seltanex.util.AverageDailyVoltageRecord;
import com.seltanex.util.Utilities;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class InfoHistoricalBatteryVoltagePacket extends InfoPacket
{
	/**
	 * The wire date is an unsigned 32-bit count of seconds added to this value.
	 */
	private static final long DATE_OFFSET = 1400000000;
	public static final int ID = 0x2b;
	
	public final AverageDailyVoltageRecord[] records;
	
	public InfoHistoricalBatteryVoltagePacket(DataInput in) throws IOException
	{
		// A single unsigned byte, so there can be 0 to 255 records.
		int count = in.readUnsignedByte();
		records = new AverageDailyVoltageRecord[count];
		for (int i=0; i<count; ++i)
		{
			// Java evaluates arguments left to right, so the four-byte date is read before the
			// two-byte millivolts, which matches the write order. A wire value of 86400 becomes
			// 1000 × 1400086400 = 1400086400000.
			records[i] = new AverageDailyVoltageRecord(
							1000L *
							(DATE_OFFSET + (in.readInt()&0xffffffffL)),
							in.readUnsignedShort()
						);
		}
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		writePacket(out, protocolVersion, records);
	}

	public static void writePacket(DataOutput out, int protocolVersion, AverageDailyVoltageRecord[] records) throws IOException
	{
		out.writeByte(ID);
		// Only the low byte of the length is sent, so at most 255 records can be described
		// correctly.
		out.writeByte(records.length);
		for (int i=0; i<records.length; ++i)
		{
			// Fractions of a second are dropped: a date of 1400086400999 is sent as 86400 and read
			// back as 1400086400000.
			int secs = (int) (records[i].date / 1000L - DATE_OFFSET);
			out.writeInt(secs);
			// Sends the low 16 bits; the reader takes them as unsigned, 0 to 65535.
			out.writeShort(records[i].millivolts);
		}
	}
	
	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.historicalBatteryVoltagesPacket(this);
	}

	@Override
	public String toString()
	{
		return "HistoricalBatteryVoltagePacket[" +
				Utilities.join(", ", (Object[]) records) + "]";
	}
}
