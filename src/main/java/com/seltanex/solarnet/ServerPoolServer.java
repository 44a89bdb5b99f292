package com.seltanex.solarnet;

/**
 * A server of the pool, by host name.
 */
public class ServerPoolServer {
	public final String hostname;
	public volatile boolean processingIncomingConnection = false;
	public volatile boolean connected = false;

	public ServerPoolServer(String hostname) {
		this.hostname = hostname;
	}

	/**
	 * Clears both flags, so the server counts as unlinked and no incoming call is under way.
	 */
	public void connectionClosed() {
		connected = false;
		processingIncomingConnection = false;
	}
}
