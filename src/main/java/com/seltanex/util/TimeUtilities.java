package com.seltanex.util;

public final class TimeUtilities
{
	/** 12-hour clock time, e.g. (0, 5) gives "12:05 AM" and (14, 30) "2:30 PM". */
	public static String formatTime(int hour24, int minute)
	{
		// Hours 0 and 12 both show as 12, and hour24 is expected to be 0–23.
		int hour = hour24 % 12 == 0 ? 12 : hour24 % 12;
		return String.format("%d:%02d %s", hour, minute, hour24 < 12 ? "AM" : "PM");
	}
}
