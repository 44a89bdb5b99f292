package com.seltanex.display;

/** CRC-16 (polynomial 0x8005, bits taken low first, initial value 0) over the bytes given. */
public class SolartechCRC
{
	private int crc = 0;

	public void update(byte b)
	{
		// Masking stops a negative byte from sign-extending into the high bits.
		crc ^= b & 0xff;
		for (int i = 0; i < 8; i++)
			crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xa001 : crc >>> 1;
	}

	public void update(byte[] b, int offset, int length)
	{
		for (int i = 0; i < length; i++)
			update(b[offset + i]);
	}

	/** The CRC of everything so far, 0 to 0xffff. */
	public int digest()
	{
		return crc;
	}
}
