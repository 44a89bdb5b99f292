/*
 * Stand-in for a dial-up modem and the telephone line to a sign's modem: the device the desktop
 * program's serial modem connections (ConnectionManager type 2) open. The serial port is a
 * pseudo-terminal that socat (Debian package socat) makes at DEVICE; the stand-in answers the
 * AT commands on it with OK, and a dial with CONNECT; from then on it carries each channel of the
 * line (frames of a channel byte, a u16 length and the bytes; an empty frame closes the channel)
 * over a TCP connection of its own to the unit's port (1) of the sign at HOST, where the channel
 * asks for its service the TCPMUX way. An empty frame on channel 255 (the program's hang-up) or
 * the closing of the device ends the call; then it waits for the next.
 *
 *     java standin.Modem DEVICE [HOST]
 *
 * HOST defaults to 127.0.0.1 (standin.Sign there).
 */
package standin;

import com.seltanex.info.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Modem
{
	private static final String LOG_ID = "MODEM";

	private final String host;
	private final InputStream line;
	private final OutputStream out;
	private final Map<Integer, Socket> calls = new ConcurrentHashMap<Integer, Socket>();

	private Modem(String host, InputStream line, OutputStream out)
	{
		this.host = host;
		this.line = line;
		this.out = out;
	}

	public static void main(String[] args) throws IOException, InterruptedException
	{
		if (args.length == 0)
		{
			System.err.println("Usage: java standin.Modem DEVICE [HOST]");
			System.exit(2);
		}
		while (true)
		{
			Process socat = new ProcessBuilder("socat", "PTY,link=" + args[0] + ",rawer,wait-slave", "STDIO").redirectError(ProcessBuilder.Redirect.INHERIT).start();
			Thread hook = new Thread(socat::destroy);
			Runtime.getRuntime().addShutdownHook(hook);
			Log.info(LOG_ID, "Waiting for a call on %s", args[0]);
			new Modem(args.length > 1 ? args[1] : "127.0.0.1", socat.getInputStream(), socat.getOutputStream()).answer();
			socat.destroy();
			socat.waitFor();
			Runtime.getRuntime().removeShutdownHook(hook);
		}
	}

	private void answer()
	{
		try
		{
			while (true)
			{
				for (String command; !(command = command()).matches("(?i)AT.*D.*");)
				{
					// Commands are never echoed back here, unlike a Hayes-compatible modem, which
					// echoes each command it receives until it is sent ATE0.
					if (!command.isEmpty())
						reply("OK");
				}
				Log.info(LOG_ID, "Dialled: connected to the sign at %s", host);
				reply("CONNECT 9600");
				carry();
				hangUp("the program hung up");
			}
		}
		catch (IOException ex)
		{
			hangUp(ex.toString());
		}
	}

	private void hangUp(String why)
	{
		Log.info(LOG_ID, "Hung up: %s", why);
		for (Socket s : calls.values())
			close(s);
		calls.clear();
	}

	/** A command: the characters up to a carriage return. */
	private String command() throws IOException
	{
		StringBuilder command = new StringBuilder();
		for (int ch; (ch = line.read()) != '\r';)
		{
			if (ch == -1)
				throw new IOException("The line was closed");
			if (ch != '\n')
				command.append((char) ch);
		}
		return command.toString().trim();
	}

	private synchronized void reply(String text) throws IOException
	{
		out.write(("\r\n" + text + "\r\n").getBytes("US-ASCII"));
		out.flush();
	}

	private synchronized void frame(int channel, byte[] b, int len) throws IOException
	{
		out.write(new byte[] {(byte) channel, (byte) (len >> 8), (byte) len});
		out.write(b, 0, len);
		out.flush();
	}

	/** Each frame goes to its channel's connection to the sign, opened by the channel's first. */
	private void carry() throws IOException
	{
		DataInputStream in = new DataInputStream(line);
		while (true)
		{
			int channel = in.readUnsignedByte();
			byte[] data = new byte[in.readUnsignedShort()];
			in.readFully(data);
			if (channel == 255)
				return;
			Socket s = data.length == 0 ? calls.remove(channel) : calls.get(channel);
			if (data.length == 0)
			{
				if (s != null)
					close(s);
				continue;
			}
			if (s == null)
			{
				try
				{
					s = new Socket(host, 1);
					s.setTcpNoDelay(true);
				}
				catch (IOException ex)
				{
					Log.info(LOG_ID, "The sign does not answer: %s", ex);
					frame(channel, data, 0);
					continue;
				}
				calls.put(channel, s);
				Socket sign = s;
				new Thread(() -> back(channel, sign), "Modem channel " + channel).start();
			}
			try
			{
				s.getOutputStream().write(data);
			}
			catch (IOException ex)
			{
				Log.info(LOG_ID, "Channel %d: %s", channel, ex);
			}
		}
	}

	/** The sign's bytes go back on the channel; when it closes the connection, the channel closes. */
	private void back(int channel, Socket sign)
	{
		byte[] b = new byte[4096];
		try
		{
			for (int n; (n = sign.getInputStream().read(b)) > 0;)
				frame(channel, b, n);
		}
		catch (IOException ex)
		{
			// closed
		}
		try
		{
			if (calls.remove(channel, sign))
				frame(channel, b, 0);
		}
		catch (IOException ex)
		{
			// hung up
		}
		close(sign);
	}

	private static void close(Socket s)
	{
		try
		{
			s.close();
		}
		catch (IOException ex)
		{
			// already closed
		}
	}
}
