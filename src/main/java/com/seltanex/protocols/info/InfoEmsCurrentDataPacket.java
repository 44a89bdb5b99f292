/*
 * Carries electrical readings: battery volts, load amps, solar volts and solar amps, plus charging
 * amps and two fault flags from version 17 on. Each reading travels as a signed 16-bit count of
 * thousandths, so values between -32.768 and 32.767 survive the round trip. The stream constructor
 * and writePacket test the same protocol version to decide whether the extra fields are present,
 * so both ends must agree on the version.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoEmsCurrentDataPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 0x25;

	public double batteryVolts;
	public double loadAmps;
	public double solarVolts;
	public double solarAmps;
	public double chargingAmps;
	
	boolean vbatteryProblemDetected;
	boolean overheatingDetected;

	/**
	 * Leaves chargingAmps at 0 and both flags false.
	 */
	public InfoEmsCurrentDataPacket(double batteryVolts, double loadAmps, double solarVolts, double solarAmps)
	{
		this.batteryVolts = batteryVolts;
		this.loadAmps = loadAmps;
		this.solarVolts = solarVolts;
		this.solarAmps = solarAmps;
	}

	public InfoEmsCurrentDataPacket(DataInput in, int protocolVersion) throws IOException
	{
		// Dividing the signed short by 1000.0 restores the reading; for example, 12345 becomes
		// 12.345.
		batteryVolts = in.readShort() / 1000.0;
		loadAmps = in.readShort() / 1000.0;
		solarVolts = in.readShort() / 1000.0;
		solarAmps = in.readShort() / 1000.0;
		if(protocolVersion >= 17)
		{
			chargingAmps = in.readShort() / 1000.0;
			// Bit 0 reports the battery voltage problem and bit 1 reports overheating; other bits
			// are ignored.
			int flags = in.readUnsignedByte();
			vbatteryProblemDetected = (flags & 1) == 1;
			overheatingDetected = (flags & 2) == 2;
		}
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		
		writePacket(out, protocolVersion, batteryVolts, loadAmps, solarVolts, solarAmps, chargingAmps, vbatteryProblemDetected, overheatingDetected);
	
	}

	public static void writePacket(DataOutput out, int version, double batteryVolts, double loadAmps, double solarVolts, double solarAmps,double chargingAmps, boolean vbatteryProblemDetected,
	        boolean overheatingDetected) throws IOException
	{
		// Version 0 and any negative version are refused.
		if(version < 1)
			throw new IllegalArgumentException("EMS Current Data  Packets may not be issued when connected via Info Protocol version 1.");

		out.writeByte(PACKET_TYPE);
		// The cast truncates toward zero, so 12.3456 V is sent as 12345 and read back as 12.345.
		out.writeShort((int)(batteryVolts * 1000.0));
		out.writeShort((int)(loadAmps * 1000.0));
		out.writeShort((int)(solarVolts * 1000.0));
		out.writeShort((int)(solarAmps * 1000.0));
		// This test must match the reader's version check, or the stream will be misaligned for
		// the next packet.
		if(version >= 17)
		{
		out.writeShort((int)(chargingAmps * 1000.0));
		// For example, a battery problem without overheating gives flags 1, and both together give
		// 3.
		int flags = ((vbatteryProblemDetected ? 1 : 0) | (overheatingDetected ? 2 : 0));
		out.writeByte(flags);
		}
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.emsCurrentDataPacket(this);
	}

	@Override
	public String toString() 
	{
		return "batteryVolts:" + batteryVolts + ", batteryAmps:" + loadAmps + ", solarVolts:" + solarVolts + ", solarAmps:" + solarAmps;
	}
	
	@Override
	public boolean equals(Object other)
	{
		if(!(other instanceof InfoEmsCurrentDataPacket))
			return false;
		InfoEmsCurrentDataPacket that = (InfoEmsCurrentDataPacket) other;
		return (this.batteryVolts==that.batteryVolts) && (this.loadAmps==that.loadAmps) && (this.solarVolts==that.solarVolts) && (this.solarAmps==that.solarAmps);
	}
}
