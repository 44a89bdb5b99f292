package com.seltanex.net;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A two-way byte stream to another program: a socket, a tunnelled channel, or none at all.
 */
public interface Connection {
	public InputStream getInputStream();
	public OutputStream getOutputStream();
	public boolean isClosed();
	/**
	 * Throws no checked exception, so callers can close without a try.
	 */
	public void close();
}
