/*
 * Checks that FileUtils' writers and readers round-trip each field of a stored packet in order,
 * some fields being read back by a plain DataInputStream.
 */
package com.seltanex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class FileUtilsTest {
	@Test
	public void streamCodecsReadBackWhatTheyWrote() throws Exception {
		StringBuilder longText = new StringBuilder();
		// Each pass appends 5 UTF-8 bytes, so 30000 passes give 150000 bytes, more than a two-byte
		// length prefix can count.
		for (int i = 0; i < 30000; i++)
			longText.append("é✓");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// as ConnectionlessPacket.store writes a packet, which its DataInputStream constructor reads
		FileUtils.writeLong(out, -1234567890123L);
		FileUtils.writeLong(out, 1700000000L);
		FileUtils.writeInt(out, 3);
		out.write(new byte[] {1, 2, 3});
		FileUtils.writeUTF(out, "address:80 ü");
		FileUtils.writeLongUTF(out, longText.toString());

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
		// A plain readLong decodes FileUtils.writeLong output, so both must use the same byte
		// order.
		assertEquals(-1234567890123L, in.readLong());
		assertEquals(1700000000L, in.readLong());
		byte[] payload = new byte[FileUtils.readInt(in)];
		FileUtils.readFully(in, payload);
		assertArrayEquals(new byte[] {1, 2, 3}, payload);
		assertEquals("address:80 ü", FileUtils.readUTF(in));
		assertEquals(longText.toString(), FileUtils.readLongUTF(in));
		// A result of -1 shows the readers used up exactly the bytes that were written.
		assertEquals(-1, in.read());
	}
}
