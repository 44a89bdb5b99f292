/*
 * Carries one boolean saying whether configuration notifications are wanted. It is sent as the
 * type byte plus a flag byte of 1 or 0, and the stream constructor decodes it back. The flag stays
 * mutable through setWantsNotification until the packet is written. runHandler passes the packet
 * to the handler's configuration notification callback.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoConfigurationNotificationPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 0x1b;

	private boolean wantNotification;

	public InfoConfigurationNotificationPacket(boolean wantNotification)
	{
		this.wantNotification = wantNotification;
	}

	public InfoConfigurationNotificationPacket(DataInput in) throws IOException
	{
		int flag = in.readUnsignedByte();
		// Only exactly 1 means true; 0, 2 or 255 all decode as false.
		wantNotification = flag == 1 ? true : false;
	}

	public boolean wantsNotification()
	{
		return wantNotification;
	}

	public void setWantsNotification(boolean wants)
	{
		wantNotification = wants;
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		writePacket(out, protocolVersion, wantNotification);
	}

	public static void writePacket(DataOutput out, int version, boolean wants) throws IOException
	{
		// Version 0 is refused with an exception before any byte is written, and every other
		// version writes both bytes.
		switch(version)
		{
			case 0:
				throw new IllegalArgumentException("Configuration Notification Request packets may not be issued when connected via Info Protocol version 2 or later.");
			default:
				out.writeByte(PACKET_TYPE);
				if(wants)
					out.writeByte(1);
				else
					out.writeByte(0);
		}
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.configurationNotificationPacket(this);
	}

	@Override
	public String toString() 
	{
		return "{wantNotification:" + wantNotification + "}";
	}
	
	@Override
	public boolean equals(Object other)
	{
		if(!(other instanceof InfoConfigurationNotificationPacket))
			return false;
		InfoConfigurationNotificationPacket that = (InfoConfigurationNotificationPacket) other;
		return wantNotification == that.wantNotification;
	}
}
