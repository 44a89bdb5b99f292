package com.seltanex.util;

import java.io.DataInputStream;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

/** A DataInput that adds every byte read to a message digest. */
public class DataInputStreamDigestWrapper extends DataInputStream
{
	private final MessageDigest digest;

	public DataInputStreamDigestWrapper(MessageDigest digest)
	{
		// Reads nothing until setDataInputStream supplies a stream; the digest covers only bytes
		// read after that.
		super(InputStream.nullInputStream());
		this.digest = digest;
	}

	/** The stream to read from next. */
	public void setDataInputStream(DataInputStream stream)
	{
		in = new DigestInputStream(stream, digest);
	}
}
