package com.seltanex.util;

/** Keeps the last bytes put into it (e.g. the last bytes read from a stream, for debugging). */
public class CircularByteBuffer
{
	private final byte[] data;
	private int next = 0;

	public CircularByteBuffer(int size)
	{
		// size must be at least 1, because put takes next modulo the length.
		data = new byte[size];
	}

	public synchronized void put(byte b)
	{
		data[next] = b;
		// Wraps to 0 after the last slot, so the oldest byte is overwritten next.
		next = (next + 1) % data.length;
	}

	/** Nothing for a negative length (end of stream). */
	public synchronized void put(byte[] b, int offset, int length)
	{
		for (int i = 0; i < length; i++)
			put(b[offset + i]);
	}
}
