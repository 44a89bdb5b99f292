/*
 * Defines a single callback that is handed a connection status message string.
 */
package com.seltanex.util;

public interface NetworkConnectClient {
	public void showConnectingStatus(String message);
}
