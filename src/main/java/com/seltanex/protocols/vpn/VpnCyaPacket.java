/*
 * Carries a command string framed as ID byte 4, an int byte count, then the raw bytes, and invoke
 * routes it to cya.
 */
package com.seltanex.protocols.vpn;

import com.seltanex.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class VpnCyaPacket extends VpnPacket
	{
	public static final int ID = 4;
	
	String command;
	
	public VpnCyaPacket()
		{ }
	
	public VpnCyaPacket(InputStream in) throws IOException
		{
		int len = FileUtils.readInt(in);
		
		// The length comes straight from the stream, so a negative value throws
		// NegativeArraySizeException here.
		byte data[] = new byte[len];
		FileUtils.readFully(in, data);
		
		command = new String(data);
		}
	
	@Override
	public int getID()
		{
		return ID;
		}
	
	@Override
	public void invoke(VpnPacketHandler handler)
		{
		handler.cya(this);
		}
	
	@Override
	public void write(OutputStream out) throws IOException
		{
		out.write(ID);
		
		// Encodes with the platform default charset, the same one the reader's new String uses.
		// The prefix is the byte count, not the character count.
		byte data[] = command.getBytes();
		FileUtils.writeInt(out, data.length);
		
		out.write(data);
		}
	}
