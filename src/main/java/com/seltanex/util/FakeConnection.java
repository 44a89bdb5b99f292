package com.seltanex.util;

import com.seltanex.net.Connection;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection with no streams, for protocols whose packets are fed to them by another transport.
 */
public class FakeConnection implements Connection {
	/**
	 * There are no streams, so callers must not read or write through this connection.
	 */
	public InputStream getInputStream() {
		return null;
	}

	public OutputStream getOutputStream() {
		return null;
	}

	/**
	 * It never reports closed, and close does nothing.
	 */
	public boolean isClosed() {
		return false;
	}

	public void close() {
	}
}
