package com.seltanex.controlcenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * What the program remembers about one unit between runs (software version, connection type
 * failures, ...), kept as a properties file that is rewritten on every change.
 */
public class UnitProperties
{
	private final File file;
	private final Properties values = new Properties();

	public UnitProperties(File file) throws IOException
	{
		this.file = file;
		// A missing file starts empty and is written on the first put.
		if(file.exists())
		{
			try(InputStream in = new FileInputStream(file))
			{
				values.load(in);
			}
		}
	}

	/**
	 * A unit id as a single folder name that any file system takes.
	 */
	public static String translateNameToPath(String name)
	{
		// Escapes separators and spaces, so "a/b c" becomes "a%2Fb+c".
		return URLEncoder.encode(name, StandardCharsets.UTF_8);
	}

	public synchronized String get(String key, String defaultValue)
	{
		return values.getProperty(key, defaultValue);
	}

	public synchronized boolean get(String key, boolean defaultValue)
	{
		// Any value other than "true", in any case, reads as false.
		return Boolean.parseBoolean(values.getProperty(key, Boolean.toString(defaultValue)));
	}

	public synchronized void put(String key, String value) throws IOException
	{
		values.setProperty(key, value);
		// Each put rewrites the whole file, creating its folders first.
		file.getParentFile().mkdirs();
		try(OutputStream out = new FileOutputStream(file))
		{
			values.store(out, null);
		}
	}

	/**
	 * Goes through the synchronized put(String, String), so the write stays under the lock.
	 */
	public void put(String key, int value) throws IOException
	{
		put(key, Integer.toString(value));
	}

	public void put(String key, boolean value) throws IOException
	{
		put(key, Boolean.toString(value));
	}

	/**
	 * Adds one to a counter (a missing or unreadable one counts as 0) and returns the new count.
	 */
	public synchronized int increment(String key) throws IOException
	{
		int n;
		try
		{
			n = Integer.parseInt(values.getProperty(key, "0")) + 1;
		}
		catch(NumberFormatException ex)
		{
			// An unreadable count starts again at 1.
			n = 1;
		}
		put(key, n);
		return n;
	}
}
