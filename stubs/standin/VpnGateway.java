/*
 * Stand-in for an organization's VPN gateway, the host that VpnPiercerProtocol connects to (not
 * part of this project). On 127.0.0.1 it answers the piercer's handshake: it reads "solartech3",
 * sends a random 16-byte IV, reads the client's confirmation string through AES/CFB8 with the
 * shared key and that IV, and sends its own back the same way. Then it carries the client's tunnels
 * (the project's VPN packets, both ways through the same ciphers): a connection initiation for
 * "host:port" opens a TCP connection there, data goes both ways, and a close from either end
 * closes the tunnel; it logs each tunnel's opening and close.
 *
 *     java standin.VpnGateway KEYFILE [PORT]
 *
 * KEYFILE holds the raw AES key (16, 24 or 32 bytes), the file the piercer gets with --key=;
 * PORT defaults to 1039.
 */
package standin;

import com.seltanex.protocols.vpn.VpnConnectionClosePacket;
import com.seltanex.protocols.vpn.VpnConnectionInitiationPacket;
import com.seltanex.protocols.vpn.VpnDataPacket;
import com.seltanex.protocols.vpn.VpnErrorPacket;
import com.seltanex.protocols.vpn.VpnKeepAlivePacket;
import com.seltanex.protocols.vpn.VpnPacket;
import com.seltanex.protocols.vpn.VpnPacketHandler;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class VpnGateway {
	public static void main(String[] args) throws Exception {
		SecretKeySpec key = new SecretKeySpec(Files.readAllBytes(Paths.get(args[0])), "AES");
		ServerSocket server = new ServerSocket(args.length > 1 ? Integer.parseInt(args[1]) : 1039, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("VPN gateway stand-in listening on 127.0.0.1:" + server.getLocalPort());
		while (true) {
			Socket s = server.accept();
			new Thread(() -> serve(s, key)).start();
		}
	}

	private static void serve(Socket s, SecretKeySpec key) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			byte[] hello = new byte[12];
			in.readFully(hello);
			if (!new String(hello, StandardCharsets.US_ASCII).equals("solartech3\r\n"))
				throw new Exception("not a piercer");
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			out.write(iv);
			DataInputStream cin = new DataInputStream(new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, key, iv)));
			byte[] confirmation = "Friends, Romans, Countrymen: lend me your ears".getBytes(StandardCharsets.US_ASCII);
			byte[] got = new byte[confirmation.length];
			cin.readFully(got);
			if (!Arrays.equals(got, confirmation))
				throw new Exception("bad key");
			OutputStream cout = new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, key, iv));
			cout.write("I come not to praise Caesar but to bury him".getBytes(StandardCharsets.US_ASCII));
			cout.flush();
			System.out.println(socket.getRemoteSocketAddress() + " pierced");
			Map<String, Socket> tunnels = new ConcurrentHashMap<>();
			VpnPacketHandler handler = new VpnPacketHandler() {
				@Override
				public void newConnection(VpnConnectionInitiationPacket p) {
					int colon = p.address.lastIndexOf(':');
					try {
						Socket unit = new Socket(p.address.substring(0, colon), Integer.parseInt(p.address.substring(colon + 1)));
						tunnels.put(p.address, unit);
						System.out.println("tunnel to " + p.address + " opened");
						new Thread(() -> relay(p.address, unit, tunnels, cout)).start();
					} catch (Exception ex) {
						VpnErrorPacket e = new VpnErrorPacket();
						e.code = 1;
						e.address = p.address;
						e.description = ex.toString();
						System.out.println("tunnel to " + p.address + " failed: " + ex);
						send(cout, e);
					}
				}

				@Override
				public void data(VpnDataPacket p) {
					try {
						tunnels.get(p.address).getOutputStream().write(p.data);
					} catch (Exception ex) {
						System.out.println("tunnel to " + p.address + ": " + ex);
					}
				}

				@Override
				public void connectionClosed(VpnConnectionClosePacket p) {
					Socket unit = tunnels.remove(p.address);
					System.out.println("tunnel to " + p.address + " closed by the client");
					try {
						if (unit != null)
							unit.close();
					} catch (Exception ex) {
						System.out.println("tunnel to " + p.address + ": " + ex);
					}
				}
			};
			for (int type; (type = cin.read()) >= 0;) {
				if (type == VpnConnectionInitiationPacket.ID)
					new VpnConnectionInitiationPacket(cin).invoke(handler);
				else if (type == VpnDataPacket.ID)
					new VpnDataPacket(cin).invoke(handler);
				else if (type == VpnConnectionClosePacket.ID)
					new VpnConnectionClosePacket(cin).invoke(handler);
				else if (type != VpnKeepAlivePacket.ID)
					throw new Exception("unknown packet " + type);
			}
			System.out.println(socket.getRemoteSocketAddress() + " left");
			for (Socket unit : tunnels.values())
				unit.close();
		} catch (Exception ex) {
			System.out.println(s.getRemoteSocketAddress() + ": " + ex);
		}
	}

	/** Passes what the unit sends to the client, and the unit's close when it ends the connection. */
	private static void relay(String address, Socket unit, Map<String, Socket> tunnels, OutputStream cout) {
		byte[] buffer = new byte[4096];
		try {
			for (int n; (n = unit.getInputStream().read(buffer)) >= 0;)
				send(cout, new VpnDataPacket(address, Arrays.copyOf(buffer, n)));
		} catch (Exception ex) {
			// closed here, by the client's close
		}
		if (tunnels.remove(address) != null) {
			System.out.println("tunnel to " + address + " closed by the unit");
			send(cout, new VpnConnectionClosePacket(address));
		}
	}

	private static void send(OutputStream cout, VpnPacket p) {
		synchronized (cout) {
			try {
				p.write(cout);
				cout.flush();
			} catch (Exception ex) {
				System.out.println("sending " + p + ": " + ex);
			}
		}
	}

	private static Cipher cipher(int mode, SecretKeySpec key, byte[] iv) throws Exception {
		Cipher c = Cipher.getInstance("AES/CFB8/NoPadding");
		c.init(mode, key, new IvParameterSpec(iv));
		return c;
	}
}
