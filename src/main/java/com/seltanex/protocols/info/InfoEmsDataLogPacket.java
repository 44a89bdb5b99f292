package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Energy management log entries, oldest first: each series is an s32 count and that many doubles
 * (empty when it was not asked for), in the order battery volts, battery watts, solar volts, solar
 * watts.
 */
public class InfoEmsDataLogPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 0x23;

	/**
	 * There are always four series, indexed 0 to 3 in wire order, and the getters below use the
	 * same indexes.
	 */
	private final double[][] series = new double[4][];

	public InfoEmsDataLogPacket(DataInput in) throws IOException
	{
		for(int s = 0; s < series.length; s++)
		{
			// Each series is an s32 count followed by that many eight-byte doubles, so a count of
			// 3 takes 24 bytes.
			series[s] = new double[in.readInt()];
			for(int i = 0; i < series[s].length; i++)
			{
				series[s][i] = in.readDouble();
			}
		}
	}

	public double[] getBatteryVolts()
	{
		return series[0];
	}

	public double[] getBatteryWatts()
	{
		return series[1];
	}

	public double[] getSolarVolts()
	{
		return series[2];
	}

	public double[] getSolarWatts()
	{
		return series[3];
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		for(double[] values : series)
		{
			out.writeInt(values.length);
			for(double v : values)
			{
				out.writeDouble(v);
			}
		}
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.emsDataLogPacket(this);
	}
}
