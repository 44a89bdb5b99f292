package com.seltanex.protocols.solarnetcontrol;

/**
 * A message of the SolarNet control protocol. Each subclass has a static final int ID; its
 * fields travel as JSON, and a message may add a binary blob (fields that travel in the blob are
 * transient).
 */
public abstract class SolarNetControlMessage
{
	public abstract void invoke(SolarNetControlPacketHandler handler);

	/**
	 * A null result is sent as length -1, and binaryBlob is then not called on the receiving side.
	 */
	public byte[] getBinaryBlob()
	{
		return null;
	}

	public void binaryBlob(byte[] blob)
	{
	}
}
