/*
 * Forwards every InputStream call to whichever ByteArrayInputStream was last set by setBuffer, so
 * swapping the buffer redirects all later reads, skips and marks. The field starts out null, so
 * setBuffer must be called before any read.
 */
package com.seltanex.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class allows the input source to be switched by calling setBuffer() to target a ByteArrayInputStream.
 *
 */

final public class ProxyInputStream extends InputStream
{
	/**
	 * The field is volatile so a buffer swapped in by another thread is seen by the next read.
	 */
	volatile ByteArrayInputStream buffer;

	public ProxyInputStream()
	{
	}
	
	public void setBuffer(ByteArrayInputStream is)
	{
		buffer = is;
	}
	
	public int read() throws IOException
	{
		return buffer.read();
	}

	public int available() throws IOException
	{
	    return buffer.available();
	}

	/**
	 * The mark belongs to the current buffer only, so after setBuffer a reset acts on the new
	 * buffer's mark.
	 */
	public synchronized void mark(int readlimit)
	{
		buffer.mark(readlimit);
	}
	
	public synchronized void reset() throws IOException
	{
		buffer.reset();
	}
	
	public boolean markSupported()
	{
		return buffer.markSupported();
	}
	
	public int read(byte[] b, int off, int len) throws IOException
	{
		return buffer.read(b, off, len);
	}
	
	public int read(byte[] b) throws IOException
	{
		return buffer.read(b);
	}

	public long skip(long n) throws IOException
	{
		return buffer.skip(n);
	}
}
