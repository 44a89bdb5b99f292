package com.seltanex.util;

/** A battery's average voltage over one day. */
public class AverageDailyVoltageRecord
{
	/** Epoch milliseconds. */
	public final long date;
	public final int millivolts;

	public AverageDailyVoltageRecord(long date, int millivolts)
	{
		this.date = date;
		this.millivolts = millivolts;
	}

	@Override
	public String toString()
	{
		// %tF prints the date as yyyy-mm-dd; 12345 mV shows as "12.345 V".
		return String.format("%tF: %.3f V", date, millivolts / 1000.0);
	}
}
