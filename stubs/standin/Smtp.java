/*
 * Stand-in for the SMTP server on localhost:25 that the SolarNet server sends its notices through
 * (user notifications, low memory, stalled SolarTrak processing): SubEthaSMTP, printing each
 * message it receives (envelope and raw text) instead of delivering it.
 *
 *     java standin.Smtp
 */
package standin;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.subethamail.smtp.server.SMTPServer;

public class Smtp {
	public static void main(String[] args) throws Exception {
		SMTPServer server = SMTPServer.port(25)
				.bindAddress(InetAddress.getByName("127.0.0.1"))
				.messageHandler((context, from, to, data) -> {
					System.out.println("Mail from " + from + " to " + to + ":\n" + new String(data, StandardCharsets.UTF_8));
				})
				.build();
		server.start();
		System.out.println("SMTP stand-in listening on 127.0.0.1:25");
	}
}
