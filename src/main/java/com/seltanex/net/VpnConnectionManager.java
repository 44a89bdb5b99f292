/*
 * Multiplexes connections to ports at one address over a single VPN gateway link. The constructor
 * connects the piercer to the first gateway that accepts, then starts a daemon reader thread. Each
 * getConnection registers a Tunnel under "address:port" and sends an initiation packet; writes to
 * the tunnel go out as data packets. The reader routes incoming data, close and error packets by
 * id into each tunnel's queue, which the tunnel's read drains. close sends a close for every open
 * tunnel, waits for the send queue to flush, then ends all tunnels.
 */
package com.seltanex.net;

import com.seltanex.info.Log;
import com.seltanex.protocols.vpn.VpnConnectionClosePacket;
import com.seltanex.protocols.vpn.VpnConnectionInitiationPacket;
import com.seltanex.protocols.vpn.VpnDataPacket;
import com.seltanex.protocols.vpn.VpnErrorPacket;
import com.seltanex.protocols.vpn.VpnKeepAlivePacket;
import com.seltanex.protocols.vpn.VpnPacket;
import com.seltanex.protocols.vpn.VpnPacketHandler;
import com.seltanex.protocols.vpn.VpnPiercerProtocol;
import com.seltanex.solarnet.Organization;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Connections to a unit on an organization's private network, tunnelled through the
 * organization's VPN gateway (the second gateway is tried when the first fails).
 */
public class VpnConnectionManager extends ConnectionManager implements AutoCloseable {
	private static final String LOG_ID = "VpnConnectionManager";
	/**
	 * Marks end of stream in a tunnel's queue; read compares it by identity.
	 */
	private static final Object END = new Object();

	private final VpnPiercerProtocol piercer;
	/**
	 * Zero means reads wait with no limit; otherwise it is the organization's timeout in seconds,
	 * so 30 becomes 30000.
	 */
	private final long timeoutMillis;
	/**
	 * Shared by callers and the reader thread; keyed by "address:port".
	 */
	private final Map<String, Tunnel> tunnels = new ConcurrentHashMap<>();

	public VpnConnectionManager(Organization org, String address, int connectionType) throws IOException {
		super(address, connectionType, null, false);
		timeoutMillis = org.vpnGatewayTimeout > 0 ? org.vpnGatewayTimeout * 1000L : 0;
		piercer = pierce(org);
		// Started only after the piercer is connected, since readTunnels reads from it at once; as
		// a daemon it does not keep the JVM running.
		Thread reader = new Thread(this::readTunnels, "VPN " + address);
		reader.setDaemon(true);
		reader.start();
		connected = true;
	}

	/**
	 * Tries the primary gateway, then the secondary, skipping any with no host. It throws the last
	 * failure, or the "no VPN gateway" error when neither host is set.
	 */
	private static VpnPiercerProtocol pierce(Organization org) throws IOException {
		String[] hosts = { org.vpnGatewayHost, org.vpnGatewayHost2 };
		int[] ports = { org.vpnGatewayPort, org.vpnGatewayPort2 };
		IOException failure = new IOException(org.name + " has no VPN gateway");
		for (int i = 0; i < hosts.length; i++) {
			if (hosts[i] == null || hosts[i].isEmpty())
				continue;
			VpnPiercerProtocol p = new VpnPiercerProtocol(hosts[i], ports[i], org.vpnGatewayKey);
			try {
				p.connect();
				return p;
			} catch (IOException ex) {
				failure = ex;
			} catch (GeneralSecurityException ex) {
				failure = new IOException(ex);
			}
			// Reached only after a failed connect.
			p.dispose();
		}
		throw failure;
	}

	/** Opens a tunnel to the port of the unit. */
	@Override
	public ConnectionManagerConnection getConnection(int port) throws IOException {
		String id = address + ":" + port;
		Tunnel t = new Tunnel(id);
		// Registered before the initiation is sent, so a reply that arrives at once finds its
		// tunnel. A second connection to the same port replaces the earlier entry.
		tunnels.put(id, t);
		send(new VpnConnectionInitiationPacket(id));
		// Unregisters before sending the close, so later packets for this id are dropped by
		// deliver.
		return new ConnectionManagerConnection(null, null, t, t.out, () -> {
			tunnels.remove(id);
			send(new VpnConnectionClosePacket(id));
		}, id);
	}

	/** Tells the gateway of each tunnel still open, waits until that is sent, then leaves it. */
	public void close() {
		CountDownLatch sent = new CountDownLatch(1);
		try {
			for (String id : tunnels.keySet())
				send(new VpnConnectionClosePacket(id));
			// The piercer writes its queue in order: once this packet's turn comes, the closes are out.
			send(new VpnKeepAlivePacket() {
				@Override
				public void write(OutputStream out) {
					sent.countDown();
				}
			});
			// A timeout here is not reported; shutdown continues.
			sent.await(5, TimeUnit.SECONDS);
		} catch (IOException | InterruptedException ex) {
			Log.warn(LOG_ID, "%s: the tunnels' close was not sent: %s", address, ex);
		}
		piercer.dispose();
		// END wakes any reader blocked on the queue, so it returns -1 once its buffered bytes are
		// used up.
		for (Tunnel t : tunnels.values())
			t.incoming.add(END);
		disconnect();
	}

	private void send(VpnPacket p) throws IOException {
		try {
			piercer.send(p);
		} catch (InterruptedException ex) {
			throw new InterruptedIOException("Interrupted while sending to " + address);
		}
	}

	/**
	 * Runs on the reader thread until readPacket throws.
	 */
	private void readTunnels() {
		VpnPacketHandler handler = new VpnPacketHandler() {
			@Override
			public void data(VpnDataPacket p) {
				deliver(p.address, p.data);
			}

			@Override
			public void connectionClosed(VpnConnectionClosePacket p) {
				deliver(p.address, END);
			}

			@Override
			public void error(VpnErrorPacket p) {
				deliver(p.address, new IOException(p.address + ": " + p.description));
			}
		};
		try {
			while (true)
				piercer.readPacket().invoke(handler);
		} catch (IOException ex) {
			Log.info(LOG_ID, "%s: the VPN gateway connection ended: %s", address, ex);
			// Queues the exception itself, so each open tunnel's reader rethrows it.
			for (Tunnel t : tunnels.values())
				t.incoming.add(ex);
		}
	}

	/**
	 * Packets for ids that are closed or were never opened are dropped.
	 */
	private void deliver(String id, Object item) {
		Tunnel t = tunnels.get(id);
		if (t != null)
			t.incoming.add(item);
	}

	/** The unit's end of one tunnelled connection: data chunks, an error, or the end. */
	private final class Tunnel extends InputStream {
		final String id;
		final LinkedBlockingQueue<Object> incoming = new LinkedBlockingQueue<>();
		/**
		 * Holds the unread rest of the last data packet; starting empty makes the first read go to
		 * the queue.
		 */
		private byte[] chunk = new byte[0];
		private int pos = 0;
		/**
		 * Once END is seen, each later read returns -1 without touching the queue.
		 */
		private boolean ended = false;

		final OutputStream out = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Copies the range so the packet keeps its bytes even if the caller reuses b.
				send(new VpnDataPacket(id, Arrays.copyOfRange(b, off, off + len)));
			}
		};

		Tunnel(String id) {
			this.id = id;
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			// The mask makes byte 0xFF return 255 rather than -1.
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// This loops because an empty data chunk leaves pos at chunk.length, so the next item
			// is taken.
			while (pos == chunk.length) {
				if (ended)
					return -1;
				Object next;
				try {
					next = timeoutMillis > 0 ? incoming.poll(timeoutMillis, TimeUnit.MILLISECONDS) : incoming.take();
				} catch (InterruptedException ex) {
					throw new InterruptedIOException("Interrupted while reading from " + id);
				}
				// poll returns null when the timeout runs out.
				if (next == null)
					throw new SocketTimeoutException("No answer from " + id + " through the VPN");
				if (next instanceof IOException)
					throw (IOException) next;
				if (next == END)
					ended = true;
				else {
					chunk = (byte[]) next;
					pos = 0;
				}
			}
			// Returns only what is left of the current chunk, without waiting for more: with 10
			// bytes left and len 4, it returns 4 and leaves 6.
			int n = Math.min(len, chunk.length - pos);
			System.arraycopy(chunk, pos, b, off, n);
			pos += n;
			return n;
		}
	}
}
