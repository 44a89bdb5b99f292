/*
 * A packet with no fields: write sends only ID byte 6, and invoke routes it to keepAlive.
 * VpnPiercerProtocol.dispose also queues one to wake its sending thread.
 */
package com.seltanex.protocols.vpn;

import java.io.IOException;
import java.io.OutputStream;

public class VpnKeepAlivePacket extends VpnPacket
	{
	public static final int ID = 6;
	
	@Override
	public int getID()
		{
		return ID;
		}
	
	@Override
	public void invoke(VpnPacketHandler handler)
		{
		handler.keepAlive(this);
		}
	
	@Override
	public void write(OutputStream out) throws IOException
		{
		out.write(ID);
		}
	}
