/*
 * Requests one font by name. The packet is type byte 24 followed by the name in modified UTF-8
 * with a two-byte length prefix, which DataInput.readUTF reads back.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoGetFontPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 24;
	
	public String fontName;
	
	public InfoGetFontPacket(String fontName)
	{
		this.fontName = fontName;
	}
	
	public InfoGetFontPacket(DataInput in) throws IOException
	{
		fontName = in.readUTF();
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		writePacket(out, protocolVersion, fontName);
	}
	
	/**
	 * writeUTF throws UTFDataFormatException when the encoded name exceeds 65535 bytes.
	 */
	public static void writePacket(DataOutput out, int version, String fontName) throws IOException
	{
		switch(version)
		{
			default:
				out.writeByte(PACKET_TYPE);
				out.writeUTF(fontName);
				return;
		}
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.getFontPacket(this);
	}

	@Override
	public String toString()
	{
		return fontName;
	}


	@Override
	public boolean equals(Object obj)
	{
		if( !(obj instanceof InfoGetFontPacket) )
			return false;
		InfoGetFontPacket other = (InfoGetFontPacket)obj;
		// A null fontName here throws NullPointerException, while a null name in other only gives
		// false.
		return fontName.equals(other.fontName);
	}
}
