/*
 * Stand-in for the vendor's update and provisioning web servers (the hosts the desktop program
 * fetches its update list, the units' update maps, the provisioning list and the files they name
 * from): an HTTP server on 127.0.0.1 that serves the files of a folder, whatever the host asked
 * for, so the program reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT). http://any.host/a/b is FOLDER/a/b.
 *
 *     java standin.Http FOLDER [PORT]
 *
 * PORT defaults to 8080.
 */
package standin;

import com.seltanex.info.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class Http
{
	private static final String LOG_ID = "HTTP";

	public static void main(String[] args) throws IOException
	{
		if (args.length == 0)
		{
			System.err.println("Usage: java standin.Http FOLDER [PORT]");
			System.exit(2);
		}
		File folder = new File(args[0]).getCanonicalFile();
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> serve(folder, exchange));
		server.start();
		Log.info(LOG_ID, "Serving %s on 127.0.0.1:%d", folder, port);
	}

	private static void serve(File folder, HttpExchange exchange) throws IOException
	{
		File f = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
		boolean found = f.isFile() && f.toPath().startsWith(folder.toPath());
		byte[] body = found ? Files.readAllBytes(f.toPath()) : ("No " + exchange.getRequestURI().getPath() + "\n").getBytes("UTF-8");
		// The program reads the content through URLConnection.getContent, which needs the type.
		exchange.getResponseHeaders().set("Content-Type", !found || f.getName().endsWith(".txt") ? "text/plain" : "application/octet-stream");
		exchange.sendResponseHeaders(found ? 200 : 404, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
		Log.info(LOG_ID, "%s %s: %d (%d bytes)", exchange.getRequestMethod(), exchange.getRequestURI(), found ? 200 : 404, body.length);
	}
}
