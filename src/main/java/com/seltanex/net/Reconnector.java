package com.seltanex.net;

/**
 * The owner of a link. A protocol whose session on the link fails calls disconnect(), so the
 * owner drops the link and whoever waits on it makes a new one.
 */
public interface Reconnector {
	/**
	 * The failing protocol calls this; dropping the link is left to its owner.
	 */
	public void disconnect();
}
