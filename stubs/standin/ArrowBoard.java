/*
 * Stand-in for an arrow board (the device, not part of this project) that the SolarNet server
 * reaches through its organization's VPN gateway on the board's port 0xff00 (65280), here of
 * 127.0.0.1. It takes the server's commands: 0x80 and a pattern number shows that pattern when the
 * board has it (answer 1) and refuses it otherwise (answer 2); 0x81 and an intensity 0-10 sets the
 * intensity (answer 1); 0x83 alone asks whether it is an arrow board (answer 1). Any other byte is
 * refused (answer 2). It logs each command and the pattern it shows.
 *
 *     java standin.ArrowBoard [PATTERN,PATTERN,...]
 *
 * The patterns it has default to 1-12 (com.seltanex.solarnet.ArrowBoard's numbers: the arrows,
 * chevrons, cautions, diamonds and off); 13-15 are then refused.
 */
package standin;

import static com.seltanex.solarnet.ArrowBoard.PATTERN_NAMES;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

public class ArrowBoard {
	public static void main(String[] args) throws Exception {
		Set<Integer> patterns = new HashSet<>();
		for (String p : (args.length > 0 ? args[0] : "1,2,3,4,5,6,7,8,9,10,11,12").split(","))
			patterns.add(Integer.parseInt(p.trim()));
		ServerSocket server = new ServerSocket(0xff00, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("Arrow board stand-in listening on 127.0.0.1:" + server.getLocalPort() + " with the patterns " + patterns);
		while (true) {
			Socket s = server.accept();
			new Thread(() -> serve(s, patterns)).start();
		}
	}

	private static void serve(Socket s, Set<Integer> patterns) {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			for (int command; (command = in.read()) >= 0;) {
				int answer = 2;
				if (command == 0x80) {
					int pattern = in.read();
					if (patterns.contains(pattern)) {
						answer = 1;
						System.out.println("showing pattern " + pattern + " (" + PATTERN_NAMES[pattern] + ")");
					} else {
						System.out.println("refused pattern " + pattern + ": this board does not have it");
					}
				} else if (command == 0x81) {
					int intensity = in.read();
					answer = intensity >= 0 && intensity <= 10 ? 1 : 2;
					System.out.println("intensity " + intensity + (answer == 1 ? "" : " refused"));
				} else if (command == 0x83) {
					answer = 1;
					System.out.println("asked whether it is an arrow board");
				} else {
					System.out.println("refused unknown command 0x" + Integer.toHexString(command));
				}
				out.write(answer);
				out.flush();
			}
		} catch (Exception ex) {
			System.out.println(s.getRemoteSocketAddress() + ": " + ex);
		}
	}
}
