package com.seltanex.net;

/**
 * Receives the datagrams a ConnectionManager gets from the address and port it was registered for.
 */
public interface DatagramReceiver {
	/**
	 * Called on the socket's receiving thread; data holds the datagram's bytes alone, in a copy.
	 */
	public void packet(String host, int port, byte[] data);
}
