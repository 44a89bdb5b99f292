/*
 * Frames a channel number and a byte payload for a byte stream: a start byte, then a four-byte
 * big-endian channel, a two-byte big-endian length and the payload, with every byte after the
 * start byte escaped if it equals the start or escape value. The stream constructor scans for a
 * start byte, decodes each following byte through readByte, and starts over on the header when a
 * start byte turns up mid-packet. merge grows a payload up to the 16-bit length limit, and write
 * emits the whole frame.
 */
package com.seltanex.protocols.carrier;

import com.seltanex.info.Log;
import com.seltanex.util.Utilities;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class LowLevelCarrierPacket
{
	public static final int PACKET_START = 127;
	public static final int PACKET_ESCAPE = 126;
	/**
	 * Largest value the two-byte length field can carry; the offset constructor and merge cap
	 * payloads here.
	 */
	public static final int MAX_PACKET_LENGTH = 65535;
	private static final String LOG_ID = "CARRIER_PACKET";
	
	int channel;
	public byte[] data;

	
	public LowLevelCarrierPacket(int channel, byte[] data)
	{
		this.channel = channel;
		this.data = data;
	}
	
	
	public LowLevelCarrierPacket(int channel, byte[] data, int offset, int length)
	{
		this.channel = channel;
		// Longer requests are cut to MAX_PACKET_LENGTH so the payload still fits the 16-bit length
		// field that write emits.
		length = Math.min(length, MAX_PACKET_LENGTH);
		this.data = new byte[length];
		System.arraycopy(data, offset, this.data, 0, length);
	}
	
	
	private static final class NewPacketException extends Exception
	{
		private static final long serialVersionUID = 1L;
	}
	
	
	public LowLevelCarrierPacket(InputStream in) throws IOException
	{
		// Stays set after an interrupted packet: the start byte that interrupted it has already been consumed.
		boolean got_start_of_packet = false;
		// Each pass reads one header and payload; a NewPacketException from readByte returns here
		// to parse the interrupting packet instead.
		NEW_PACKET:
		while ( true )
		{
			try
			{
				while ( !got_start_of_packet ) {
					int start_of_packet_byte = in.read();
					if ( start_of_packet_byte == -1 )
						throw new EOFException("EOF reached while reading low level carrier packet.");

					if ( start_of_packet_byte == PACKET_START )
						got_start_of_packet = true;
				}

				channel = (readByte(in) << 24 ) | (readByte(in) << 16) |
				          (readByte(in) << 8 )  | (readByte(in) << 0);  // Always big endian storage.
				
				// Length ranges from 0 to 65535; a zero length gives an empty payload.
				int length = (readByte(in) << 8) | (readByte(in) << 0); // Always big endian storage.

				data = new byte[length];
				for ( int i = 0; i < length; ++i ) {
					data[i] = (byte)readByte(in);
				}
				break NEW_PACKET;
				
			}
			catch ( NewPacketException ex )
			{
				Log.error(LOG_ID, "Hit a start-of-packet while reading an existing packet");
			}
		}
	}
	
	
	public boolean isFull()
	{
		return data.length == MAX_PACKET_LENGTH;
	}
	
	
	public synchronized int merge(byte[] data, int offset, int length)
	{
		// Room left below the cap bounds the copy, e.g. a 65000-byte payload merging 1000 bytes
		// takes 535 and returns 535, telling the caller how many bytes went in.
		int bytes_to_merge = Math.min(MAX_PACKET_LENGTH - this.data.length, length);

		if ( bytes_to_merge == 0 )
			return 0;
		
		int data_offset = this.data.length;
		// The payload array is replaced rather than grown in place, so each merge copies the
		// existing bytes once.
		byte[] new_buffer = new byte[data_offset + bytes_to_merge];
		System.arraycopy(this.data, 0, new_buffer, 0, data_offset);
		System.arraycopy(data, offset, new_buffer, data_offset, bytes_to_merge);
		
		this.data = new_buffer;
		
		return bytes_to_merge;
	}
	
	
	/**
	 * Locks like merge, so merge cannot swap data between reading its length and writing its
	 * bytes.
	 */
	public synchronized void write(OutputStream out) throws IOException
	{
		out.write(PACKET_START);
		// Always big endian storage
		writeByte(out, (channel >> 24) & 0xff);
		writeByte(out, (channel >> 16) & 0xff);
		writeByte(out, (channel >> 8) & 0xff);
		writeByte(out, (channel >> 0) & 0xff);
		
		int length = data.length;
		// Always big endian storage
		writeByte(out, (length >> 8) & 0xff);
		writeByte(out, (length >> 0) & 0xff);
		
		int escape_count = 0;
		
		for ( byte b : data )
		{
			if ( b == PACKET_START || b == PACKET_ESCAPE )
				++escape_count;
		}
		
		// With nothing to escape, the payload goes out in one bulk write; otherwise each byte
		// passes through writeByte.
		if ( escape_count == 0 )
			out.write(data);
		else
		{
			for ( int i = 0; i < length; ++i )
				writeByte(out, data[i]);
		}
	}
	
	
	private static void writeByte(OutputStream out, int b) throws IOException
	{
		if ( b == PACKET_START || b == PACKET_ESCAPE )
		{
			out.write(PACKET_ESCAPE);
			// Only the low nibble follows the escape: 127 goes out as 126,15 and 126 as 126,14,
			// and readByte restores them by OR-ing with 0x70.
			out.write((b & 0x0f));
		} else
			out.write(b);
	}
	
	
	private static final int readByte(InputStream in) throws IOException, NewPacketException {
		int b = in.read();
		if ( b == -1 ) throw new EOFException("End of File reached while reading a carrier packet.");
		// An escape followed by 127 means a new packet began, so the current one is abandoned
		// through NewPacketException; any other escaped value becomes 0x70 plus its low four bits.
		if ( b == PACKET_ESCAPE ) {
			b = in.read();
			if ( b == -1 ) throw new EOFException();
			if ( b == PACKET_START )
				throw new NewPacketException();
			else
				b = 0x70 | (b & 0xf);
		} else {
			if ( b == PACKET_START )
				throw new NewPacketException();
		}
		// Masking yields 0 to 255, which the stream constructor shifts into channel and length.
		return b & 0xFF;
	}
	
	
	public String toString()
	{
		return "<"+channel+"> {"+data.length+"} "+Utilities.arrayToString(data);
	}
}
