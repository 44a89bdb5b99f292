/*
 * Carries the address of an ended connection, framed as ID byte 2 followed by the address string.
 * VpnPiercerProtocol.readPacket consumes the ID byte to pick this class, so the stream constructor
 * reads only the address. invoke routes the packet to connectionClosed.
 */
package com.seltanex.protocols.vpn;

import com.seltanex.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class VpnConnectionClosePacket extends VpnPacket
	{
	public static final int ID = 2;
	
	public String address;
	
	public VpnConnectionClosePacket(String address)
		{
		this.address = address;
		}
	
	/**
	 * Creates a VpnConnectionClosePacket from an InputStream, ignoring
	 * the previously-read packet ID byte.
	 * 
	 * @param in
	 * @throws IOException
	 */
	public VpnConnectionClosePacket(InputStream in) throws IOException
		{
		address = FileUtils.readUTF(in);
		}
	
	@Override
	public int getID()
		{
		return ID;
		}
	
	@Override
	public void invoke(VpnPacketHandler handler)
		{
		handler.connectionClosed(this);
		}
	
	@Override
	public void write(OutputStream out) throws IOException
		{
		out.write(ID);
		FileUtils.writeUTF(out, address);
		}
	}
