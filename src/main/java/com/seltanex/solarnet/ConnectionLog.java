package com.seltanex.solarnet;

import com.seltanex.info.Log;

/**
 * Log of one connection's traffic, written to the log under the connection's tag.
 */
public class ConnectionLog {
	private final String tag;

	public ConnectionLog(String tag) {
		this.tag = tag;
	}

	/**
	 * The format and args go to Log.info as they stand.
	 */
	public void log(String format, Object... args) {
		Log.info(tag, format, args);
	}

	/**
	 * Each packet is logged as "read" plus its description.
	 */
	public void readPacket(String description) {
		Log.info(tag, "read %s", description);
	}
}
