/*
 * Decrypts an input stream through native AES routines. The constructor creates native state from
 * the key and IV, and each read passes the bytes fetched from the wrapped stream through that
 * state. close() closes the wrapped stream before releasing the native state. Marking is reported
 * as unsupported, and reset throws.
 */
package com.seltanex.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An Input Stream that uses native code for the AES decryption.
 */
public class NativeAESInputStream extends FilterInputStream
{
	/**
	 * This holds the handle returned by aesStreamInit and is passed to every later native call on
	 * this stream.
	 */
	ByteBuffer nativeData;
	
	public NativeAESInputStream(
		byte[] key, byte[] iv,
		InputStream in)
	{
		super(in);
		this.nativeData = aesStreamInit(key, iv);
	}

	public int read() throws IOException
	{
		int ret = in.read();
		// End of stream (-1) is returned directly and never sent to the native routine.
		if( ret != -1 )
			return aesStreamReadByte(nativeData, ret);
		else
			return -1;
	}

	
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		int count = in.read(buffer, offset, length);
		// The bytes just read are transformed in place in the caller's buffer, so the returned
		// count matches what the wrapped stream delivered.
		aesStreamRead(nativeData, buffer, offset, count);
		return count;
	}
	

	public int read(byte[] buffer) throws IOException
	{
		int count = in.read(buffer);
		aesStreamRead(nativeData, buffer, 0, count);
		return count;
	}
		
	public void close() throws IOException
	{
		super.close();
		aesStreamFinish(nativeData);
	}

	public boolean markSupported()
	{
		return false;
	}
	
	public void reset()
	{
		throw new UnsupportedOperationException();
	}
	
	private native ByteBuffer aesStreamInit(byte[] key, byte[] iv);
	
	private native void aesStreamRead(ByteBuffer stream, byte[] buffer, int offset, int count);

	private native int aesStreamReadByte(ByteBuffer stream, int inByte);

	private native void aesStreamFinish(ByteBuffer stream);
}
