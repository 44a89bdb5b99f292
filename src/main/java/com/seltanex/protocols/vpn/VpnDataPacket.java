/*
 * Carries a block of bytes for an address, framed as ID byte 3, the address string, an int length,
 * then the bytes themselves. The stream constructor reads everything after the ID byte in that
 * same order, and invoke hands the packet to data.
 */
package com.seltanex.protocols.vpn;

import com.seltanex.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class VpnDataPacket extends VpnPacket
	{
	public static final int ID = 3;
	
	public String address;
	public byte data[];
	
	public VpnDataPacket(String address, byte data[])
		{
		this.address = address;
		this.data = data;
		}
	
	/**
	 * Creates a VpnDataPacket from an InputStream, ignoring
	 * the previously-read packet ID byte.
	 * 
	 * @param in
	 * @throws IOException
	 */
	public VpnDataPacket(InputStream in) throws IOException
		{
		address = FileUtils.readUTF(in);
		
		int length = FileUtils.readInt(in);
		
		data = new byte[length];
		FileUtils.readFully(in, data);
		}
	
	@Override
	public int getID()
		{
		return ID;
		}
	
	@Override
	public void invoke(VpnPacketHandler handler)
		{
		handler.data(this);
		}
	
	@Override
	public void write(OutputStream out) throws IOException
		{
		out.write(ID);
		FileUtils.writeUTF(out, address);
		FileUtils.writeInt(out, data.length);
		out.write(data);
		}
	
	@Override
	public String toString()
		{
		return "{"+address+" => ["+data.length+"] bytes}";
		}
	}
