package com.seltanex.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

public final class Utilities
{
	/** Sleeps without throwing; an interruption ends the sleep early and is kept as the thread's flag. */
	public static void sleep(long millis)
	{
		// A zero or negative wait returns at once; Thread.sleep would reject a negative value.
		if (millis <= 0)
			return;
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException ex)
		{
			// Catching InterruptedException cleared the flag, so it is set again for callers to
			// see.
			Thread.currentThread().interrupt();
		}
	}

	public static int lcm(int a, int b)
	{
		// Euclid's algorithm leaves x as gcd(a, b). For lcm(4, 6), gcd is 2 and 4 / 2 × 6 = 12.
		int x = a, y = b;
		while (y != 0)
		{
			int t = x % y;
			x = y;
			y = t;
		}
		// Dividing before multiplying keeps a × b from overflowing early. A zero input gives 0,
		// and lcm(-4, 6) gives -12.
		return x == 0 ? 0 : a / x * b;
	}

	public static boolean safeEquals(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equals(byte[] a, int aOffset, byte[] b, int bOffset, int length)
	{
		// Throws if either range runs past the end of its array.
		return Arrays.equals(a, aOffset, aOffset + length, b, bOffset, bOffset + length);
	}

	public static boolean overlaps(int min, int max, int otherMin, int otherMax)
	{
		// The ranges are closed, so [1, 3] and [3, 5] overlap.
		return min <= otherMax && otherMin <= max;
	}

	/** "[00 13 0e]"; stringToArray reads it back. */
	public static String arrayToString(byte[] data)
	{
		if (data == null)
			return "null";
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < data.length; i++)
			sb.append(i == 0 ? "" : " ").append(String.format("%02x", data[i] & 0xff));
		return sb.append(']').toString();
	}

	public static byte[] stringToArray(String text)
	{
		// Brackets become spaces, so "[00 13]" and "00 13" parse alike, and "[]" gives a
		// zero-length array.
		String[] parts = text.replaceAll("[\\[\\]]", " ").trim().split("\\s+");
		if (parts.length == 1 && parts[0].isEmpty())
			return new byte[0];
		byte[] data = new byte[parts.length];
		for (int i = 0; i < parts.length; i++)
			data[i] = (byte)Integer.parseInt(parts[i], 16);
		return data;
	}

	/** Prints the bytes as hex to standard output, without a line end; nothing for a negative length. */
	public static void printArray(byte[] data, int offset, int length)
	{
		if (length > 0)
			System.out.print(arrayToString(Arrays.copyOfRange(data, offset, offset + length)));
	}

	/** The 4-byte int at pos, big-endian when bigEndian is set, else little-endian. */
	public static int parseInt(byte[] b, int pos, boolean bigEndian)
	{
		int value = 0;
		for (int i = 0; i < 4; i++)
			value = (value << 8) | (b[pos + (bigEndian ? i : 3 - i)] & 0xff);
		return value;
	}

	public static void storeInt(byte[] b, int pos, boolean bigEndian, int value)
	{
		for (int i = 0; i < 4; i++)
			b[pos + (bigEndian ? 3 - i : i)] = (byte)(value >> (8 * i));
	}

	public static String join(String separator, Collection<?> items)
	{
		// A null item appears as "null".
		return items.stream().map(String::valueOf).collect(Collectors.joining(separator));
	}

	public static String join(String separator, Object... items)
	{
		return join(separator, Arrays.asList(items));
	}

	/** A span of System.nanoTime(), e.g. "2d 03:04:05". */
	public static String formatElapsedTime(long nanos)
	{
		long s = nanos / 1_000_000_000L;
		// 183845 s is 2 days, 3 h, 4 min and 5 s, which gives "2d 03:04:05".
		return String.format("%dd %02d:%02d:%02d", s / 86400, s / 3600 % 24, s / 60 % 60, s % 60);
	}

	/** The steps between successive System.nanoTime() stamps, in milliseconds, and the total. */
	public static String formatBenchmarkTimings(long[] nanos)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < nanos.length; i++)
			sb.append(String.format("step %d: %.3f ms%n", i, (nanos[i] - nanos[i - 1]) / 1e6));
		// Needs at least one stamp, because an empty array throws here.
		return sb.append(String.format("total: %.3f ms", (nanos[nanos.length - 1] - nanos[0]) / 1e6)).toString();
	}

	public static void printBenchmarkTimings(long[] nanos)
	{
		System.out.println(formatBenchmarkTimings(nanos));
	}

	/**
	 * True when version a is the same as or later than b, comparing the numbers in them in order
	 * ("TRAFIX-2.1.10" is later than "2.1.9"); a missing number counts as 0.
	 */
	public static boolean compareVersions(String a, String b)
	{
		// A leading non-digit prefix such as "TRAFIX-" is dropped, and the rest is split at every
		// run of non-digits.
		String[] x = a.replaceAll("^\\D+", "").split("\\D+"), y = b.replaceAll("^\\D+", "").split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++)
		{
			// A version with no digits yields only empty parts, which count as 0, so "x" compares
			// equal to "0"; numbers beyond the long range throw.
			long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
			long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (p != q)
				return p > q;
		}
		// Equal versions count as the same or later, so compareVersions(v, v) is true.
		return true;
	}
}
