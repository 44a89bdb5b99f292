package com.seltanex.info;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * The program's log: one line per call, "time LEVEL [id] message", info to standard output, warnings
 * and errors to standard error. Never throws. (DiskLog is the sign's forensic file log.)
 */
public final class Log
{
	/** Debug-log level meaning "entries of any level", as sent with the "Send Logs" command. */
	public static final int ANY = 0;

	public static void info(String id, String format, Object... args)
	{
		write(System.out, "INFO", id, format(format, args), null);
	}

	public static void warn(String id, String format, Object... args)
	{
		write(System.err, "WARN", id, format(format, args), null);
	}

	public static void warn(String id, Throwable t)
	{
		write(System.err, "WARN", id, String.valueOf(t), t);
	}

	public static void warn(String id, String message, Throwable t)
	{
		write(System.err, "WARN", id, message, t);
	}

	public static void error(String id, String format, Object... args)
	{
		write(System.err, "ERROR", id, format(format, args), null);
	}

	public static void error(String id, Throwable t)
	{
		write(System.err, "ERROR", id, String.valueOf(t), t);
	}

	public static void error(String id, String message, Throwable t)
	{
		write(System.err, "ERROR", id, message, t);
	}

	/** Without arguments the text is taken as it is, so a '%' in it does no harm. */
	private static String format(String format, Object[] args)
	{
		if (args == null || args.length == 0)
			return format;
		try
		{
			return String.format(format, args);
		}
		catch (IllegalFormatException ex)
		{
			// When the format does not fit its arguments, the raw text is logged with the
			// arguments after it, so logging never throws.
			return format + " " + Arrays.toString(args);
		}
	}

	private static void write(PrintStream out, String level, String id, String message, Throwable t)
	{
		// Holding the stream's lock keeps a line and its stack trace together when several threads
		// log at once.
		synchronized (out)
		{
			// Date, time and milliseconds all come from the one timestamp argument through %<.
			out.printf("%tF %<tT.%<tL %s [%s] %s%n", System.currentTimeMillis(), level, id, message);
			if (t != null)
				t.printStackTrace(out);
		}
	}
}
