/*
 * Starts a simulated unit behind a DirectConnectionManager, whose multiplexed secure session
 * answers display and info requests, and connects a server-side multiplexer link to it over TCP on
 * 127.0.0.1. A communicator built on that link sends each request, and a listener puts what the
 * manager hears into a queue, so the test waits for each answer in turn. The two sides share the
 * port that startUnit returns and the same second argument, 17, to both multiplexers. The unit
 * reports the field playing as its current message.
 */
package com.seltanex.net;

import static org.junit.Assert.assertEquals;

import com.seltanex.controlcenter.MessageBoardManager;
import com.seltanex.controlcenter.UnitData;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.StaticString;
import com.seltanex.protocols.displaydriver.EmbededDisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.PacketHandler;
import com.seltanex.protocols.displaydriver.SequenceQueryPacket;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.info.InfoConfigurationPacket;
import com.seltanex.protocols.info.InfoGetTimePacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexedSecureProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexerProtocol;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class SolartechCommunicatorTest {
	private DirectConnectionManager unitSide;
	/**
	 * Connected by the test rather than here; stop disconnects it.
	 */
	private final ConnectionManager serverSide = new ConnectionManager("127.0.0.1", 0, null, false);
	/**
	 * The sequence the unit reports as showing; the test compares it by title and text.
	 */
	private final Message playing = new Message(new StaticString("LANE CLOSED"), "lane", 2000);

	@After
	public void stop() {
		serverSide.disconnect();
		unitSide.close();
	}

	/** The unit's session in a multiplexer on 127.0.0.1, answering with its channels' reply methods. */
	private int startUnit() throws IOException {
		int port;
		// Asks the system for a free port and closes the socket at once, so the listener can bind
		// that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		unitSide = new DirectConnectionManager("127.0.0.1", 0, null, false);
		// Runs for each accepted connection c and builds a fresh unit session with a display
		// channel and an info channel.
		unitSide.listen(c -> {
			StatelessUnitMultiplexedSecureProtocol unit = new StatelessUnitMultiplexedSecureProtocol("SN-7");
			EmbededDisplayDriverProtocol display = new EmbededDisplayDriverProtocol(unit, 16);
			display.addListener(new PacketHandler() {
				// Answers every sequence query with playing, whatever board the query names.
				public void sequenceQueryPacket(SequenceQueryPacket p) {
					try {
						display.sendSequence(playing);
					} catch (IOException ex) {
						throw new UncheckedIOException(ex);
					}
				}
			});
			EmbededInfoProtocol info = new EmbededInfoProtocol(unit, 1);
			info.addListener(new InfoPacketHandler() {
				// Answers by ID. "Battery Voltage" gives 12.6, "GPS Data" gives the position that
				// the manager turns into 39.74, -104.99, and any other ID gives an empty value.
				public void configurationPacket(InfoConfigurationPacket p) {
					try {
						// the sign's position in signed millionths of a degree
						info.sendConfiguration(p.getID(), "Battery Voltage".equals(p.getID()) ? "12.6" : "GPS Data".equals(p.getID()) ? "+39740000, -104990000" : "");
					} catch (IOException ex) {
						throw new UncheckedIOException(ex);
					}
				}
				// The manager hears this clock as 1700000000000, so the unit's seconds reach the
				// listener as milliseconds.
				public void getTimePacket(InfoGetTimePacket p) {
					try {
						info.setTime(1700000000L, "UTC"); // the unit's clock, in seconds
					} catch (IOException ex) {
						throw new UncheckedIOException(ex);
					}
				}
			});
			// Attaches the display as board 0, the board the test asks about.
			unit.setDisplayDriverProtocol(display, 0);
			unit.setInfoProtocol(info);
			StatelessUnitMultiplexerProtocol link = new StatelessUnitMultiplexerProtocol(c, 17);
			link.registerUnit(unit);
			link.run();
		}, port, false, null);
		return port;
	}

	@Test
	public void theUnitsRepliesReachTheManager() throws Exception {
		int port = startUnit();
		serverSide.connect(null);
		// getConnection(port) opens the TCP link to the unit. The server-side multiplexer gets the
		// same 17 as the unit's multiplexer.
		StatelessUnitMultiplexerProtocol link = new StatelessUnitMultiplexerProtocol(serverSide.getConnection(port), 17);
		link.start();
		UnitData ud = new UnitData("unit 7", "secure", "", "", "bridge");
		// Matches the ID "SN-7" that the unit registered under, so the link routes this
		// communicator's packets to that unit.
		ud.solarnetID = "SN-7";
		MessageBoardCommunicator comm = MessageBoardCommunicator.getCommunicator(link, ud);
		// Holds mixed types: strings for text replies, a Double for the voltage and a Long for the
		// time. Each assertEquals must therefore compare against the matching boxed type.
		BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
		comm.addListener(new MessageBoardManager(comm, false) {
			public void nowPlaying(int board, Sequence m) {heard.add(board + " " + m.getTitle() + ": " + m.getMessageText());}
			public void batteryVoltage(double volts) {heard.add(volts);}
			public void currentTime(long time, TimeZone timezone) {heard.add(time);}
			public void position(double latitude, double longitude) {heard.add(latitude + ", " + longitude);}
		});
		comm.connect(null, null);

		// Each request is followed by a poll that waits up to 5 seconds, so a missing reply
		// returns null and fails the assertion instead of hanging the test.
		comm.requestCurrentlyDisplayingMessage(0);
		assertEquals("0 lane: LANE CLOSED", heard.poll(5, TimeUnit.SECONDS));
		comm.requestBatteryVoltage();
		assertEquals(12.6, heard.poll(5, TimeUnit.SECONDS));
		comm.requestCurrentTime();
		assertEquals(1700000000000L, heard.poll(5, TimeUnit.SECONDS));
		comm.requestPosition();
		assertEquals("39.74, -104.99", heard.poll(5, TimeUnit.SECONDS));
	}
}
