package com.seltanex.protocols.secure;

/** Callback interface for notifying concerned components when another component disconnects.
 */

public interface DisconnectListener
{
	/** This callback is invoked when the networking code detects that a connection has been closed.
	 */
	public void connectionClosed(SecureProtocol protocol);
}
