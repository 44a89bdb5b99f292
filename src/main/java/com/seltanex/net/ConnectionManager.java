package com.seltanex.net;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.util.NetworkConnectClient;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSocketFactory;

/**
 * The link from a client to one unit or server. Connection types: 0 plain TCP to the address, 1
 * TCPMUX (every port is asked for through TCP port 1), 2 a serial modem at "COMn@speed:number",
 * 5 a SolarNet server (TLS). Over a modem's line each connection is a channel: its bytes go in
 * frames of a channel byte, a u16 length and the bytes (an empty frame closes the channel), and
 * each channel asks for its port the TCPMUX way; an empty frame on channel 255 hangs up, as a
 * dropped DTR would on a serial cable (a pseudo-terminal carries none).
 */
public class ConnectionManager implements Reconnector {
	private static final String LOG_ID = "ConnectionManager";
	/**
	 * The connection types, and HANG_UP, the channel whose empty frame ends the call; data
	 * channels are only 0 to 254.
	 */
	static final int TCPMUX = 1, MODEM = 2, SOLARNET = 5, HANG_UP = 255;

	public volatile boolean connected = false;
	public byte[] challengeResponseSecret;

	protected final String address;
	protected final int connectionType;
	private final boolean keepAlive;
	private final List<Object> disconnectListeners = new ArrayList<>();
	private final List<ConnectionManagerConnection> connections = new ArrayList<>();
	private final Map<String, DatagramReceiver> datagramReceivers = new ConcurrentHashMap<>();
	/**
	 * Index 0 is bound to any local address, index 1 to the ethernet interface; each is made on
	 * first use.
	 */
	private final DatagramSocket[] datagramSockets = new DatagramSocket[2];
	private InputStream modemIn;
	private OutputStream modemOut;
	/**
	 * Channel number to the pipe feeding that connection's input; an empty frame from either end
	 * removes the entry.
	 */
	private final Map<Integer, PipedOutputStream> channels = new ConcurrentHashMap<>();
	private int nextChannel;

	public ConnectionManager(String address, int connectionType, byte[] challengeResponseSecret, boolean keepAlive) {
		this.address = address;
		this.connectionType = connectionType;
		this.challengeResponseSecret = challengeResponseSecret;
		this.keepAlive = keepAlive;
	}

	/** Opens the local end of the link: the serial port of a modem. */
	public synchronized void start() throws IOException {
		// Only a modem has a local end, and a port already open is kept, so a second call does
		// nothing.
		if (connectionType != MODEM || modemIn != null)
			return;
		// At most three parts: "COM3@9600:5551234" gives COM3, 9600 and 5551234, and any later '@'
		// or ':' stays in the number.
		String[] part = address.split("[@:]", 3);
		if (part.length < 3)
			throw new IOException("A modem address reads COMn@speed:number, not \"" + address + "\"");
		boolean windows = File.separatorChar == '\\';
		// COMn becomes /dev/ttyS(n-1) outside Windows, so COM3 is /dev/ttyS2; an absolute path is
		// used as given. The leading "0" keeps parseInt from failing on a name with no digits.
		String device = windows ? "\\\\.\\" + part[0] : part[0].startsWith("/") ? part[0] : "/dev/ttyS" + (Integer.parseInt("0" + part[0].replaceAll("\\D", "")) - 1);
		try {
			modemIn = new FileInputStream(device);
			// Raw bytes at the given speed; a read gives up after 10 s of silence.
			if (!windows && new ProcessBuilder("stty", "-F", device, part[1], "raw", "-echo", "min", "0", "time", "100").start().waitFor() != 0)
				throw new IOException("stty cannot set it up");
			modemOut = new FileOutputStream(device);
		} catch (IOException | InterruptedException ex) {
			// modemOut is still null when opening or stty fails, so this closes only the input and
			// sends no hang-up frame.
			hangUp();
			throw new IOException("Unable to open serial port " + part[0] + " (" + device + "): " + ex.getMessage(), ex);
		}
	}

	/** Brings the link up; a modem dials the unit. */
	public void connect(NetworkConnectClient client) throws IOException {
		if (client != null)
			client.showConnectingStatus(TR.get("Connecting to ") + address);
		if (connectionType == MODEM) {
			start();
			synchronized (this) {
				// Dials the third part of the address with the Hayes tone-dial command.
				modemOut.write(("ATDT" + address.split("[@:]", 3)[2] + "\r").getBytes(StandardCharsets.US_ASCII));
				modemOut.flush();
				// Where stty set a 10 s read timeout, silence ends a read with EOFException and an
				// empty line, so this 60 s deadline is checked at least every 10 s.
				long deadline = System.currentTimeMillis() + 60000;
				for (String line = ""; !line.startsWith("CONNECT");) {
					// matches needs the whole trimmed line to be one of these results; lines that
					// are neither a result nor CONNECT are read past.
					if (line.matches("NO CARRIER|BUSY|NO DIALTONE|NO ANSWER|ERROR") || System.currentTimeMillis() > deadline) {
						disconnect();
						throw new IOException("The modem could not reach " + address + ": " + (line.isEmpty() ? "no answer" : line));
					}
					try {
						line = readLine(modemIn).trim();
					} catch (EOFException silence) {
						line = "";
					}
				}
				// Captured now because hangUp nulls the field; closing this stream is what ends
				// the thread.
				InputStream line = modemIn;
				Thread t = new Thread(() -> demultiplex(line), "Modem " + address);
				t.setDaemon(true);
				t.start();
			}
		}
		connected = true;
	}

	/** Closes every connection of the link, hangs up, and wakes the disconnect listeners. */
	public void disconnect() {
		// A copy, since each close calls forget and changes the list; no lock is held while
		// closing.
		List<ConnectionManagerConnection> open;
		synchronized (connections) {
			open = new ArrayList<>(connections);
		}
		for (ConnectionManagerConnection c : open)
			c.close();
		hangUp();
		connected = false;
		synchronized (disconnectListeners) {
			for (Object lock : disconnectListeners) {
				synchronized (lock) {
					lock.notifyAll();
				}
			}
		}
	}

	/**
	 * Synchronized so frames of different channels never interleave on the line. The length is a
	 * big-endian u16, so len must be at most 65535: 300 goes out as 0x01 0x2C.
	 */
	private synchronized void frame(int channel, byte[] b, int off, int len) throws IOException {
		if (modemOut == null)
			throw new IOException("The modem is not connected to " + address);
		modemOut.write(new byte[] {(byte) channel, (byte) (len >> 8), (byte) len});
		modemOut.write(b, off, len);
		modemOut.flush();
	}

	/** Hands each frame from the line to its channel, until the line is closed. */
	private void demultiplex(InputStream line) {
		DataInputStream in = new DataInputStream(line);
		try {
			while (true) {
				int channel = in.read();
				if (channel == -1)
					continue; // ten seconds of silence
				// Silence inside a frame is not skipped: readUnsignedShort and readFully throw
				// EOFException, which ends the line.
				byte[] data = new byte[in.readUnsignedShort()];
				in.readFully(data);
				// An empty frame removes the channel first, so later frames for it are dropped,
				// like frames for any unknown channel.
				PipedOutputStream p = data.length == 0 ? channels.remove(channel) : channels.get(channel);
				if (p != null && data.length == 0)
					p.close();
				else if (p != null)
					p.write(data);
			}
		} catch (IOException ex) {
			Log.info(LOG_ID, "%s: the modem line ended: %s", address, ex);
		}
		// Closing each remaining pipe lets its reader see end of stream.
		for (Integer channel : channels.keySet()) {
			try {
				channels.remove(channel).close();
			} catch (IOException ex) {
				// already gone
			}
		}
	}

	private synchronized void hangUp() {
		try {
			// Input closes first, then the hang-up frame goes out; the finally closes the output
			// even if that send fails.
			if (modemIn != null)
				modemIn.close();
			if (modemOut != null) {
				try {
					frame(HANG_UP, new byte[0], 0, 0);
				} finally {
					modemOut.close();
				}
			}
		} catch (IOException ex) {
			Log.warn(LOG_ID, ex);
		}
		// Cleared even after a failure, so start can open the port again.
		modemIn = null;
		modemOut = null;
	}

	/** The lock is notified whenever the link is dropped. */
	public void addDisconnectListener(Object lock) {
		synchronized (disconnectListeners) {
			disconnectListeners.add(lock);
		}
	}

	/** A connection to the given port of the unit, through the link's transport. */
	public ConnectionManagerConnection getConnection(int port) throws IOException {
		if (connectionType == MODEM) {
			PipedInputStream in;
			OutputStream out;
			ConnectionManagerConnection c;
			synchronized (this) {
				if (modemIn == null)
					throw new IOException("The modem is not connected to " + address);
				// 0 to 254 in turn, never HANG_UP; the 256th connection reuses channel 0.
				int channel = nextChannel++ % HANG_UP;
				in = new PipedInputStream(65536);
				channels.put(channel, new PipedOutputStream(in));
				out = new OutputStream() {
					@Override
					public void write(int b) throws IOException {
						write(new byte[] {(byte) b}, 0, 1);
					}

					@Override
					public void write(byte[] b, int off, int len) throws IOException {
						// Frames of at most 65535 bytes: 70000 bytes go as 65535, then 4465. A
						// zero-length write sends nothing, so it cannot close the channel.
						for (int n; len > 0; off += n, len -= n)
							frame(channel, b, off, n = Math.min(len, 65535));
					}
				};
				c = track(new ConnectionManagerConnection(this, null, in, out, () -> {
					// Removing the pipe first means only one close sends the empty frame, and none
					// is sent once demultiplex has removed the channel.
					PipedOutputStream p = channels.remove(channel);
					if (p != null) {
						p.close();
						frame(channel, new byte[0], 0, 0);
					}
				}, address));
			}
			// Outside the lock: the reply comes through demultiplex, and other channels must be
			// able to send frames meanwhile.
			try {
				requestService(in, out, port);
			} catch (IOException ex) {
				c.close();
				throw ex;
			}
			return c;
		}
		if (connectionType == TCPMUX) {
			// Every service goes through TCP port 1; the wanted port is asked for on that
			// connection.
			ConnectionManagerConnection c = open(address, 1, false, false);
			requestService(c.getInputStream(), c.getOutputStream(), port);
			return c;
		}
		return open(address, port, connectionType == SOLARNET, false);
	}

	/** A plain TCP connection to any host, optionally sent from the ethernet interface. */
	public Connection getConnection(String host, int port, boolean bindToEthernet) throws IOException {
		return open(host, port, false, bindToEthernet);
	}

	public int getSecondsToWaitBetweenConnects() {
		// A modem needs time to hang up before it can dial again.
		return connectionType == MODEM ? 30 : 5;
	}

	public void setCommSecret(byte[] secret) {
		challengeResponseSecret = secret;
	}

	/** Datagrams from host:port will be handed to the receiver. */
	public void registerForIncomingDatagrams(DatagramReceiver receiver, String host, int port) throws IOException {
		// Keyed by numeric address and port, the form receiveDatagrams looks up, so a host name
		// still matches. A second receiver for the same pair replaces the first.
		datagramReceivers.put(InetAddress.getByName(host).getHostAddress() + ":" + port, receiver);
	}

	public void sendDatagram(String host, int port, byte[] data, boolean bindToEthernet) throws IOException {
		datagramSocket(bindToEthernet).send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
	}

	private synchronized DatagramSocket datagramSocket(boolean bindToEthernet) throws IOException {
		int i = bindToEthernet ? 1 : 0;
		// Made on the first send, together with its receiving thread, so datagrams arrive only
		// after something was sent from that socket.
		if (datagramSockets[i] == null) {
			DatagramSocket s = new DatagramSocket(new InetSocketAddress(bindToEthernet ? ethernetAddress() : null, 0));
			datagramSockets[i] = s;
			Thread t = new Thread(() -> receiveDatagrams(s), "Datagrams " + address);
			t.setDaemon(true);
			t.start();
		}
		return datagramSockets[i];
	}

	private void receiveDatagrams(DatagramSocket s) {
		// Big enough for any UDP datagram. The buffer is reused, so each receiver gets a copy of
		// just the packet's bytes.
		byte[] buffer = new byte[65536];
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(buffer, buffer.length);
				s.receive(p);
				String host = p.getAddress().getHostAddress();
				DatagramReceiver r = datagramReceivers.get(host + ":" + p.getPort());
				try {
					if (r != null)
						r.packet(host, p.getPort(), Arrays.copyOf(p.getData(), p.getLength()));
				} catch (RuntimeException ex) {
					Log.error(LOG_ID, ex);
				}
			}
		} catch (IOException ex) {
			Log.warn(LOG_ID, "%s: datagram socket closed: %s", address, ex);
		}
	}

	ConnectionManagerConnection open(String host, int port, boolean tls, boolean bindToEthernet) throws IOException {
		// Created unconnected so it can be bound before connecting; on failure it is closed so the
		// descriptor is not left open.
		Socket s = tls ? SSLSocketFactory.getDefault().createSocket() : new Socket();
		try {
			if (bindToEthernet)
				s.bind(new InetSocketAddress(ethernetAddress(), 0));
			s.connect(new InetSocketAddress(host, port));
			s.setKeepAlive(keepAlive);
			s.setTcpNoDelay(true);
		} catch (IOException ex) {
			s.close();
			throw ex;
		}
		return track(new ConnectionManagerConnection(this, s));
	}

	private ConnectionManagerConnection track(ConnectionManagerConnection c) {
		synchronized (connections) {
			connections.add(c);
		}
		return c;
	}

	void forget(ConnectionManagerConnection c) {
		synchronized (connections) {
			connections.remove(c);
		}
	}

	/** Asks for a port the TCPMUX way (RFC 1078): the port number on a line, then "+" or "-reason". */
	private static void requestService(InputStream in, OutputStream out, int port) throws IOException {
		// The port as decimal text, e.g. "23\r\n".
		out.write((port + "\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
		String reply = readLine(in);
		if (!reply.startsWith("+"))
			throw new IOException("Bad TCPMUX response for port " + port + ": " + reply);
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		// One byte at a time, so nothing after the newline is taken from the stream. Carriage
		// returns are dropped wherever they are.
		for (int ch; (ch = in.read()) != '\n';) {
			// connect takes this EOFException as silence.
			if (ch == -1)
				throw new EOFException("The line was cut off after \"" + line + "\"");
			if (ch != '\r')
				line.append((char) ch);
		}
		return line.toString();
	}

	private static InetAddress ethernetAddress() throws IOException {
		// The first IPv4 address of eth0; no eth0, or none with IPv4, is an error.
		NetworkInterface eth = NetworkInterface.getByName("eth0");
		if (eth != null) {
			for (InetAddress a : Collections.list(eth.getInetAddresses())) {
				if (a instanceof Inet4Address)
					return a;
			}
		}
		throw new IOException("There is no ethernet address to send from");
	}
}
