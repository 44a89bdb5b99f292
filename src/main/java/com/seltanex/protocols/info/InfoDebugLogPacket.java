/*
 * Carries a debug log as a byte array, which writeLog treats as zlib-compressed data. The stream
 * constructor reads a 4-byte length and then that many bytes, and writePacket writes them back in
 * the same form after the type byte. writeLog inflates the stored bytes into a file, and
 * runHandler passes the packet to the handler's debug log callback.
 */
package com.seltanex.protocols.info;

import com.seltanex.gui.TR;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class InfoDebugLogPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 0x21;

	byte[] logData;

	public InfoDebugLogPacket(byte[] logData)
	{
		this.logData = logData;
	}

	public InfoDebugLogPacket(DataInput in) throws IOException
	{
		int len = in.readInt();
		// A negative length cannot describe a byte count, so it is rejected before any buffer is
		// sized.
		if(len < 0)
		{
			throw new IOException("Invalid debug log length: " + len);
		}
		// Reading in chunks of at most 65536 bytes grows the buffer only as data actually arrives,
		// instead of allocating the full claimed length up front; for example, a length of 150000
		// is read as 65536, 65536 and 18928 bytes.
		int chunkSize = Math.min(len, 65536);
		ByteArrayOutputStream received = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = len;
		while(remaining > 0)
		{
			int n = Math.min(remaining, chunk.length);
			// readFully blocks until n bytes arrive and throws EOFException if the stream ends
			// first.
			in.readFully(chunk, 0, n);
			received.write(chunk, 0, n);
			remaining -= n;
		}
		logData = received.toByteArray();
	}

	public byte[] getLog()
	{
		return logData;
	}
	
	public void writeLog(File destination) throws IOException, DataFormatException
	{
		Inflater inflater = new Inflater();
		inflater.setInput(logData);
		if(inflater.needsDictionary())
		{
			throw new DataFormatException(TR.get("The zipped data required a dictionary; pre-defined dictionaries are not supported in the log packet."));
		}
		FileOutputStream out = new FileOutputStream(destination);
		byte[] buffer = new byte[65536];
		// Inflation repeats until the inflater has consumed its input, and each non-empty block of
		// up to 65536 bytes is written out.
		while(inflater.needsInput() == false)
		{
			int count = inflater.inflate(buffer);
			if(count > 0)
			{
				out.write(buffer, 0, count);
			}
		}
		out.flush();
		// Syncing the file descriptor forces the written data to the storage device before the
		// stream is closed.
		out.getFD().sync();
		out.close();
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		writePacket(out, protocolVersion, logData);
	}

	public static void writePacket(DataOutput out, int version, byte[] logData) throws IOException
	{
		switch(version)
		{
			case 0:
				throw new IllegalArgumentException("Debug Log packets may not be issued when connected via Info Protocol version 1.");
			default:
				out.writeByte(PACKET_TYPE);
				// The length is a signed 32-bit int, matching the reader's readInt and its
				// rejection of negative values.
				out.writeInt(logData.length);
				out.write(logData);
		}
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.debugLogPacket(this);
	}

	@Override
	public String toString() 
	{
		return Arrays.toString(logData);
	}
	
	@Override
	public boolean equals(Object other)
	{
		if(!(other instanceof InfoDebugLogPacket))
			return false;
		InfoDebugLogPacket that = (InfoDebugLogPacket) other;
		return Arrays.equals(logData, that.logData);
	}
}
