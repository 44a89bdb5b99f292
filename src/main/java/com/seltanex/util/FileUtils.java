package com.seltanex.util;

import com.seltanex.info.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;

/**
 * Whole-file reads and writes (UTF-8 text) and big-endian stream codecs that agree with
 * DataInput/DataOutput.
 */
public final class FileUtils
{
	private static final String LOG_ID = "FILE_UTILS";

	public static String slurp(String path) throws IOException
	{
		return slurp(new File(path));
	}

	public static String slurp(File file) throws IOException
	{
		// Decodes as UTF-8, and malformed bytes become U+FFFD rather than throwing.
		return new String(slurpData(file), StandardCharsets.UTF_8);
	}

	/** Reads to the end and closes the stream; null if there is no stream or reading fails. */
	public static String slurp(InputStream in)
	{
		if (in == null)
			return null;
		// The try-with-resources closes the caller's stream even when reading fails.
		try (InputStream stream = in)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			stream.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
		catch (IOException ex)
		{
			Log.error(LOG_ID, ex);
			return null;
		}
	}

	/** "" if the file cannot be read. */
	public static String slurpAnyway(String path)
	{
		return slurpAnyway(new File(path));
	}

	public static String slurpAnyway(File file)
	{
		byte[] data = slurpDataAnyway(file);
		// Callers cannot tell an unreadable file from an empty one.
		return data == null ? "" : new String(data, StandardCharsets.UTF_8);
	}

	public static byte[] slurpData(File file) throws IOException
	{
		return Files.readAllBytes(file.toPath());
	}

	/** Null if the file cannot be read. */
	public static byte[] slurpDataAnyway(File file)
	{
		try
		{
			return slurpData(file);
		}
		catch (IOException ex)
		{
			// The exception is dropped without logging, unlike in slurp(InputStream).
			return null;
		}
	}

	public static List<String> slurpAsLines(File file) throws IOException
	{
		// Throws MalformedInputException on invalid UTF-8, where slurp(File) would substitute
		// characters instead.
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	}

	public static void writeFile(String path, String text) throws IOException
	{
		writeFile(new File(path), text);
	}

	public static void writeFile(File file, String text) throws IOException
	{
		writeFile(file, text.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeFile(File file, byte[] data) throws IOException
	{
		// Creates the file, or truncates it before writing.
		Files.write(file.toPath(), data);
	}

	/** Copies the rest of the stream into the file; the caller closes the stream. */
	public static void writeFile(String path, InputStream in) throws IOException
	{
		// Without REPLACE_EXISTING, Files.copy fails when the file already exists.
		Files.copy(in, new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void copyFile(File file, OutputStream out) throws IOException
	{
		// out stays open and is not flushed here.
		Files.copy(file.toPath(), out);
	}

	/**
	 * Makes the entries of a directory durable (after creating or renaming a file in it). Given a file,
	 * syncs the directory that holds it.
	 */
	public static void fsyncDirectory(File file)
	{
		// getAbsoluteFile is needed because a bare file name has no parent; its directory is then
		// the working directory.
		File dir = file.isDirectory() ? file : file.getAbsoluteFile().getParentFile();
		// The directory is opened for reading in order to sync it; where the platform cannot open
		// a directory this way, the failure is only logged.
		try (FileChannel channel = FileChannel.open(dir.toPath(), StandardOpenOption.READ))
		{
			channel.force(true);
		}
		catch (IOException ex)
		{
			Log.warn(LOG_ID, "Unable to sync %s: %s", dir, ex);
		}
	}

	/** Writes the stack of every live thread as text; the stream stays open. */
	public static void writeAllStackTraces(OutputStream out) throws IOException
	{
		// PrintStream swallows IOExceptions, so checkError below is the only way a write failure
		// surfaces.
		PrintStream ps = new PrintStream(out, false, "UTF-8");
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
		{
			ps.printf("\"%s\" %s%n", e.getKey().getName(), e.getKey().getState());
			for (StackTraceElement s : e.getValue())
				ps.println("\tat " + s);
			ps.println();
		}
		ps.flush();
		if (ps.checkError())
			throw new IOException("Unable to write the stack traces");
	}

	public static void readFully(InputStream in, byte[] buffer) throws IOException
	{
		// Each helper wraps in without buffering, so no bytes are read ahead and lost between
		// calls.
		new DataInputStream(in).readFully(buffer);
	}

	public static int readInt(InputStream in) throws IOException
	{
		return new DataInputStream(in).readInt();
	}

	public static String readUTF(InputStream in) throws IOException
	{
		// Expects the 2-byte length and modified UTF-8 that writeUTF produces.
		return DataInputStream.readUTF(new DataInputStream(in));
	}

	/** A 4-byte length and that many UTF-8 bytes, for text past writeUTF's 65535-byte limit. */
	public static String readLongUTF(InputStream in) throws IOException
	{
		// A negative length read from the stream fails with NegativeArraySizeException.
		byte[] data = new byte[readInt(in)];
		readFully(in, data);
		return new String(data, StandardCharsets.UTF_8);
	}

	public static void writeInt(OutputStream out, int value) throws IOException
	{
		// DataOutputStream adds no buffer, so the bytes go straight to out.
		new DataOutputStream(out).writeInt(value);
	}

	public static void writeLong(OutputStream out, long value) throws IOException
	{
		new DataOutputStream(out).writeLong(value);
	}

	public static void writeUTF(OutputStream out, String text) throws IOException
	{
		// Throws UTFDataFormatException above 65535 encoded bytes; writeLongUTF covers those.
		new DataOutputStream(out).writeUTF(text);
	}

	public static void writeLongUTF(OutputStream out, String text) throws IOException
	{
		// The length counts UTF-8 bytes, not chars: "é" is written with length 2.
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		writeInt(out, data.length);
		out.write(data);
	}
}
