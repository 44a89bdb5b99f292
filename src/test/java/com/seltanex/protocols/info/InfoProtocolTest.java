/*
 * Builds a unit and a desk InfoProtocol joined over TCP on 127.0.0.1. Each records configuration,
 * set-time and file-management packets into its own queue. The tests check version negotiation,
 * refusal of a desk with the wrong secret, the fields of several packets, a chunked file upload
 * and the size reply. connect can be called more than once in a test; each call replaces unit and
 * adds its two closers, which stop runs after the test. A last test writes radar packets to a byte
 * stream at version 16 and reads them back to check that the stream stays aligned.
 */
package com.seltanex.protocols.info;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltanex.net.ConnectionManager;
import com.seltanex.net.DirectConnectionManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** A desk and a unit InfoProtocol, each with a TCP connection of its own, on 127.0.0.1. */
public class InfoProtocolTest {
	private final BlockingQueue<InfoPacket> atUnit = new LinkedBlockingQueue<>();
	private final BlockingQueue<InfoPacket> atDesk = new LinkedBlockingQueue<>();
	/**
	 * Collects each connection's teardown, so stop closes every pair a test opened, not just the
	 * last one.
	 */
	private final List<Runnable> closers = new ArrayList<>();
	/**
	 * Holds the unit from the latest connect call; the tests use it to check its version and to
	 * send replies to the desk.
	 */
	private InfoProtocol unit;

	/**
	 * Overrides only three packet kinds; any other kind goes to the base handler and is not
	 * queued.
	 */
	private class Recorder extends InfoPacketHandler {
		final BlockingQueue<InfoPacket> got;

		Recorder(BlockingQueue<InfoPacket> got) {
			this.got = got;
		}

		@Override
		public void configurationPacket(InfoConfigurationPacket p) {
			got.add(p);
		}

		@Override
		public void setTimePacket(InfoSetTimePacket p) {
			got.add(p);
		}

		@Override
		public void fileManagementPacket(InfoFileManagementPacket p) {
			got.add(p);
		}
	}

	/** Connects a desk to a unit whose highest version is unitVersion; returns the desk. */
	private InfoProtocol connect(String deskSecret, String unitSecret, int unitVersion) throws IOException {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// An anonymous subclass whose initializer sets MAXIMUM_PROTOCOL_VERSION, so this unit
		// offers at most unitVersion.
		unit = new InfoProtocol(null, unitSecret.getBytes(), true, false, true) {
			{
				MAXIMUM_PROTOCOL_VERSION = unitVersion;
			}
		};
		unit.addListener(new Recorder(atUnit));
		unit.start();
		DirectConnectionManager unitSide = new DirectConnectionManager("127.0.0.1", 0, null, false);
		unitSide.listen(unit::connect, port, false, null);
		// The desk's secret is given to the ConnectionManager, and the desk protocol reads it back
		// as challengeResponseSecret.
		ConnectionManager deskSide = new ConnectionManager("127.0.0.1", 0, deskSecret.getBytes(), false);
		deskSide.connect(null);
		InfoProtocol desk = new InfoProtocol(deskSide, deskSide.challengeResponseSecret, false, false, false);
		desk.addListener(new Recorder(atDesk));
		desk.connect(deskSide.getConnection(port));
		desk.start();
		closers.add(deskSide::disconnect);
		closers.add(unitSide::close);
		return desk;
	}

	@After
	public void stop() {
		closers.forEach(Runnable::run);
	}

	@Test
	public void pairNegotiatesTheLowerVersionAndRefusesAWrongSecret() throws Exception {
		// With the unit capped at 9, desk and unit both report version 9.
		assertEquals(9, connect("pass", "pass", 9).getProtocolVersion());
		assertEquals(9, unit.getProtocolVersion());

		InfoProtocol refused = connect("guess", "pass", 9);
		// A refused desk reports -1 as its version, and any send from it throws IOException.
		assertEquals(-1, refused.getProtocolVersion());
		try {
			refused.requestConfiguration("Uptime");
			fail("a desk without the comm secret could send");
		} catch (IOException expected) {
		}
		// 200 ms of silence at the unit confirms that nothing from the refused desk got through.
		assertNull(atUnit.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void packetsArriveWithTheirFields() throws Exception {
		InfoProtocol desk = connect("pass", "pass", 17);
		desk.requestConfiguration("Uptime");
		desk.sendConfiguration("Module Type", "B");
		desk.setTime(1700000000000L, "America/Denver");
		File source = File.createTempFile("upgrade", ".stu");
		source.deleteOnExit();
		byte[] contents = "ten bytes!".getBytes(StandardCharsets.US_ASCII);
		Files.write(source.toPath(), contents);
		List<String> progress = new ArrayList<>();
		// With a 4-byte chunk buffer, the 10-byte file goes as 4 + 4 + 2 bytes, reported as 4/10,
		// 8/10 and 10/10. The first chunk is a PUT and the rest are APPENDs.
		desk.putFile("/upgrade.stu", source, new byte[4], (done, total) -> progress.add(done + "/" + total));
		desk.requestFileSize("/upgrade.stu");

		InfoConfigurationPacket query = (InfoConfigurationPacket) atUnit.poll(5, TimeUnit.SECONDS);
		assertEquals("Uptime", query.getID());
		assertEquals(true, query.isQuery());
		InfoConfigurationPacket set = (InfoConfigurationPacket) atUnit.poll(5, TimeUnit.SECONDS);
		assertEquals("Module Type", set.getID());
		assertEquals("B", set.getValue());
		InfoSetTimePacket time = (InfoSetTimePacket) atUnit.poll(5, TimeUnit.SECONDS);
		assertEquals(1700000000000L, time.getTime());
		assertEquals("America/Denver", time.getTimeZone());

		// The unit puts the chunks together again.
		ByteArrayOutputStream upload = new ByteArrayOutputStream();
		int[] actions = new int[3];
		for (int i = 0; i < 3; i++) {
			InfoFileManagementPacket chunk = (InfoFileManagementPacket) atUnit.poll(5, TimeUnit.SECONDS);
			assertEquals("/upgrade.stu", chunk.getFile());
			actions[i] = chunk.getAction();
			upload.write(chunk.getData());
		}
		assertArrayEquals(new int[] { InfoFileManagementPacket.PUT, InfoFileManagementPacket.APPEND, InfoFileManagementPacket.APPEND }, actions);
		assertEquals("ten bytes!", upload.toString());
		assertEquals(List.of("4/10", "8/10", "10/10"), progress);
		InfoFileManagementPacket sizeQuery = (InfoFileManagementPacket) atUnit.poll(5, TimeUnit.SECONDS);
		assertEquals(InfoFileManagementPacket.GET_SIZE, sizeQuery.getAction());

		// and answers with the size, which the desk reads as a long.
		unit.send(new InfoFileManagementPacket(InfoFileManagementPacket.SIZE, sizeQuery.getFile(), ByteBuffer.allocate(8).putLong(10).array()));
		InfoFileManagementPacket size = (InfoFileManagementPacket) atDesk.poll(5, TimeUnit.SECONDS);
		// The SIZE action is checked by its raw value, 7.
		assertEquals(7, size.getAction());
		assertEquals("/upgrade.stu", size.getFile());
		assertEquals(10, size.getDataAsLong());
	}

	@Test
	public void radarQueryWrittenAtVersion16KeepsTheStreamInStep() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		InfoRadarBinaryPacket query = new InfoRadarBinaryPacket();
		query.deleteAfterDownload = true;
		// Only the first packet has deleteAfterDownload set. If writing at version 16 produced a
		// different number of bytes than reading at 16 consumes, the second packet's type byte
		// would not be where the reader expects it.
		query.write(out, 16);
		new InfoRadarBinaryPacket().write(out, 16);

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		// The type byte is read here, before the packet constructor, so the constructor reads only
		// the body.
		assertEquals(InfoRadarBinaryPacket.PACKET_TYPE, in.readUnsignedByte());
		assertTrue(new InfoRadarBinaryPacket(in, 16).deleteAfterDownload);
		assertEquals(InfoRadarBinaryPacket.PACKET_TYPE, in.readUnsignedByte());
	}
}
