package com.seltanex.protocols.vpn;

/**
 * <p>
 * Classes may inherit from VpnPacketHandler to handle VpnProtocol
 * connections.  Your subclass should override each handler method as necessary.
 * </p>
 * 
 */
public abstract class VpnPacketHandler
	{
	/**
	 * Every method is an empty default, so a subclass overrides only what it needs. Each packet's
	 * invoke() picks the matching method.
	 */
	public void newConnection(VpnConnectionInitiationPacket packet)
		{ }

	public void connectionClosed(VpnConnectionClosePacket packet) 
		{ }

	public void data(VpnDataPacket packet)
		{ }

	public void cya(VpnCyaPacket packet)
		{ }

	public void error(VpnErrorPacket packet)
		{ }
	
	public void keepAlive(VpnKeepAlivePacket packet)
		{}
	}
