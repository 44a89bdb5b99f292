/*
 * Stand-in for the sign's USB mount daemon (the device's software, not this project's), which the
 * touch console's provisioning pane asks, on 127.0.0.1:3245, to mount the USB drive at /mnt
 * (request byte 1) and to unmount it (0); a reply byte with bit 0 set says it was done. Here the
 * drive is the folder /mnt of this machine, always in: every request succeeds, and each is
 * printed.
 *
 *     java standin.UsbMount [PORT]
 */
package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class UsbMount {
	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 3245, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("USB mount daemon stand-in listening on 127.0.0.1:" + server.getLocalPort());
		while (true) {
			Socket s = server.accept();
			new Thread(() -> serve(s)).start();
		}
	}

	private static void serve(Socket s) {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			int request;
			while ((request = in.read()) >= 0) {
				System.out.println(request == 1 ? "Mounted the drive at /mnt" : "Unmounted the drive");
				out.write(1);
				out.flush();
			}
		} catch (Exception ex) {
			System.out.println(s.getRemoteSocketAddress() + ": " + ex);
		}
	}
}
