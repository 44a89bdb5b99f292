package com.seltanex.util;

/** Takes the data of one carrier channel. */
public interface DataConsumer
{
	/** One packet's payload, in the order the peer sent them. */
	public void consume(byte[] data);

	/** The channel or the whole carrier closed; no more data follows. */
	public void channelClosed();
}
