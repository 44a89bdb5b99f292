/*
 * Common base for the packet classes: getID names the frame type, write serializes it starting
 * with that ID byte, and invoke calls the matching VpnPacketHandler method.
 */
package com.seltanex.protocols.vpn;

import java.io.IOException;
import java.io.OutputStream;

public abstract class VpnPacket
	{
	public abstract int getID();
	
	public abstract void invoke(VpnPacketHandler handler);
	
	public abstract void write(OutputStream out) throws IOException;
	}
