package com.seltanex.render;

import com.seltanex.net.ConnectionManager;

/**
 * Where messages are rendered: the desktop program or a pane of the sign's console. Renderers
 * ask it for connections, data sources and configuration.
 */
public interface OperatingEnvironment
{
	String getRemoteHostName();
	ConnectionManager getConnectionManager();
	boolean useLocalServer();
	boolean useSharedConnection();
	void subscribeToDataSource(String[] sourceID, String[] argument);
	void unsubscribeToDataSource(String sourceID, String argument);
	String getConfiguration(String id);
	boolean canDoLineEffects();

	/**
	 * "fullmatrix", "charcell" or "linematrix".
	 */
	default String getMessageBoardType() {
		return "fullmatrix";
	}
}
