/*
 * Stand-in for an organization's VPN gateway, the host that VpnPiercerProtocol connects to (not
 * part of this project). On 127.0.0.1 it answers the piercer's handshake: it reads "solartech3",
 * sends a random 16-byte IV, reads the client's confirmation string through AES/CFB8 with the
 * shared key and that IV, and sends its own back the same way. Then it only reads (and drops)
 * what the client sends until the client leaves; it opens no tunnels.
 *
 *     java standin.VpnGateway KEYFILE [PORT]
 *
 * KEYFILE holds the raw AES key (16, 24 or 32 bytes), the file the piercer gets with --key=;
 * PORT defaults to 1039.
 */
package standin;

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
			while (cin.read(new byte[4096]) >= 0)
				;
			System.out.println(socket.getRemoteSocketAddress() + " left");
		} catch (Exception ex) {
			System.out.println(s.getRemoteSocketAddress() + ": " + ex);
		}
	}

	private static Cipher cipher(int mode, SecretKeySpec key, byte[] iv) throws Exception {
		Cipher c = Cipher.getInstance("AES/CFB8/NoPadding");
		c.init(mode, key, new IvParameterSpec(iv));
		return c;
	}
}
