/*
 * Encrypts bytes through native AES state built from the key and IV before they reach the wrapped
 * stream, producing data that NativeAESInputStream reads back. Single bytes go through
 * aesStreamWriteByte. Arrays are copied in chunks of at most 4096 bytes into a private scratch
 * buffer, transformed there and then written, which leaves the caller's array unchanged. close()
 * closes the wrapped stream and then releases the native state.
 */
package com.seltanex.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * An output stream that writes the data so it can be aes decrypted with the NativeAESInputStream.
 */
public class NativeAESOutputStream extends FilterOutputStream
{
	private static final int BUFFER_SIZE = 4096;
	
	private final ByteBuffer nativeData;
	/**
	 * This is a scratch buffer shared by all bulk writes, which is why the bulk write method is
	 * synchronized.
	 */
	private final byte[] copyBuffer;

	public NativeAESOutputStream(byte[] key, byte[] iv,  OutputStream out)
	{
		super(out);
		this.nativeData = aesStreamInit(key, iv);
		this.copyBuffer = new byte[BUFFER_SIZE];
	}

	public void write(int b) throws IOException
	{
		out.write(aesStreamWriteByte(nativeData, b));
	}

	
	public void write(byte[] buffer) throws IOException
	{
			write(buffer, 0, buffer.length);
	}
	
	public synchronized void write(byte[] buffer, int offset, int length) throws IOException
	{
		int copied_count= 0;
		while (copied_count < length)
		{
			// For example, a length of 10000 is handled as chunks of 4096, 4096 and 1808 bytes.
			int curr_count = Math.min(length - copied_count, BUFFER_SIZE);
			// Copying first means the native call modifies copyBuffer, never the caller's data.
			System.arraycopy(buffer, offset, copyBuffer, 0, curr_count);
			aesStreamWrite(nativeData, copyBuffer, 0, curr_count);
			out.write(copyBuffer, 0, curr_count);
			copied_count+= curr_count;
			offset+= curr_count;
		}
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
	
	private native void aesStreamWrite(ByteBuffer stream, byte[] buffer, int offset, int count);

	private native int aesStreamWriteByte(ByteBuffer stream, int inByte);

	private native void aesStreamFinish(ByteBuffer stream);
}
