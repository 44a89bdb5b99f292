/*
 * Writes and reads an archive of schedules laid out as a fixed ASCII header ID, a bundling format
 * byte that must be 0, a four-byte big-endian schedule count, the schedules, and a two-byte
 * little-endian CRC. Both directions route bytes through an inner filter that feeds the shared crc
 * field. The CRC bytes are written past the filter and read only after the digest is taken, so
 * they are not part of the checksum.
 */
package com.seltanex.formats;

import com.seltanex.display.SolartechCRC;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.scheduler.Schedule;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.Vector;

public class ScheduleBundle {


	/**
	 * US-ASCII is a charset every Java platform must support, so the catch is not expected to
	 * leave this null.
	 */
	private static final byte[] ID_BYTES;
	static {
		byte[] bytes = null;
		try {
			bytes = "SolarTech Schedule Archive".getBytes("US-ASCII");
		}	catch (Exception e) {
		}
		ID_BYTES = bytes;
	}

	Vector<Schedule> schedules;

	/**
	 * Shared by both filters; write replaces it so each write starts a fresh checksum.
	 */
	private SolartechCRC crc = new SolartechCRC();
	private CrcInputFilter in;

	public ScheduleBundle() {
		schedules = new Vector<Schedule>();
	}

	public void add(Schedule s) {
		schedules.add(s);
	}

	public void write(OutputStream outputStream, int formatVersion) throws IOException {
		crc = new SolartechCRC();
		CrcOutputFilter out = new CrcOutputFilter(outputStream);
		int idlen = ID_BYTES.length;
		byte[] b = new byte[idlen+5];


		for(int i = 0; i < idlen; i++) {
			b[i] = ID_BYTES[i];
		}

		b[idlen+0] = 0; // bundling format version

		int count = schedules.size();
		// Big-endian count; 300 is written as 0, 0, 1, 44.
		b[idlen+1] = (byte)((count >> 24) & 0xFF);
		b[idlen+2] = (byte)((count >> 16) & 0xFF);
		b[idlen+3] = (byte)((count >>  8) & 0xFF);
		b[idlen+4] = (byte)((count >>  0) & 0xFF);

		out.write(b);

		DataOutputStream dos = new DataOutputStream(out);

		for(int i = 0; i < count; i++)
			schedules.get(i).write(dos, formatVersion);

		// The checksum covers the header and schedules only, because the two CRC bytes go straight
		// to the underlying stream, low byte first; for example, 0x1234 is written as 0x34, 0x12.
		int c = crc.digest();
		b =	new byte[2];
		b[0] = (byte)(c &0xFF);
		b[1] = (byte)((c>>8) & 0xFF);
		outputStream.write(b);

	}


	/**
	 * Reads each schedule as a scheduler packet, then checks the trailing CRC against one computed
	 * over the bytes read through the filter.
	 */
	public ScheduleBundle(InputStream inputStream) throws IOException {
		in = new CrcInputFilter(inputStream);

		byte[] b = new byte[ID_BYTES.length+5];
		readFully(in, b);


		for(int i = 0; i < ID_BYTES.length; i++) {
			if(b[i] != ID_BYTES[i])
				throw new IOException("Invalid header ID");
		}



		if(b[ID_BYTES.length]!=0)
			throw new IOException("Invalid bundling format version");

		int j = ID_BYTES.length+1;
		int count =
				((b[j+0] & 0xFF) << 24) |
				((b[j+1] & 0xFF) << 16) |
				((b[j+2] & 0xFF) <<  8) |
				((b[j+3] & 0xFF) <<  0);


		schedules = new Vector<Schedule>(count);
		DataInputStream dis = new DataInputStream(in);

		for(int i = 0; i < count; i++) {
			SchedulerPacket packet = SchedulerProtocol.readPacket(dis);
			schedules.add(packet.getSchedule());
		}

		// The digest is taken before the CRC bytes are read, so reading them through the filter
		// does not change the value compared.
		int c = crc.digest();
		b =	new byte[2];
		readFully(in, b);

		int pc = (b[0] & 0xFF) | ((b[1] & 0xFF) << 8);
		if (pc != c) {
			throw new StreamCorruptedException("CRC doesn't match.");
		}
	}




	public Vector<Schedule> getSchedules() {
		return schedules;
	}

	/**
	 * Loops until the buffer is full, because a single read may return fewer bytes; end of stream
	 * before then throws EOFException.
	 */
	private void readFully(InputStream in, byte[] buffer) throws IOException {
		int len = buffer.length;
		int count = 0;
		int ret = 0;
		while(ret != -1 && count < len) {
			count += (ret=in.read(buffer, count, len - count));
		}

		if(ret == -1) throw new EOFException("ConnectionPipe.readFully: End of file reached! (read returned -1)");
	}



	/**
	 * Forwards reads and feeds only the bytes actually returned into crc, skipping end-of-stream
	 * and empty reads.
	 */
	private class CrcInputFilter extends InputStream {

		InputStream in;

		public CrcInputFilter(InputStream in) {
			this.in = in;
		}

		public int read() throws IOException {
			int i = in.read();

			if(i != -1)
				crc.update((byte)i);

			return i;
		}

		public int read(byte[] buffer) throws IOException {
			int i = in.read(buffer);

			if(i > 0)
				crc.update(buffer,0,i);

			return i;
		}

		public int read(byte[] buffer, int offset, int length) throws IOException {
			int i = in.read(buffer, offset, length);

			if(i > 0)
				crc.update(buffer, offset, i);

			return i;
		}

	}


	/**
	 * Adds each written byte to crc before forwarding it.
	 */
	private class CrcOutputFilter extends OutputStream {
		OutputStream out;

		public CrcOutputFilter(OutputStream out) {
			this.out = out;
		}

		public void write(int b) throws IOException {
			crc.update((byte)b);
			out.write(b);
		}

		public void write(byte[] b) throws IOException {
			crc.update(b, 0, b.length);
			out.write(b);
		}

		public void write(byte[] b, int offset, int length) throws IOException {
			crc.update(b, offset, length);
			out.write(b, offset, length);
		}

	}




}
