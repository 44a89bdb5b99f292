package com.seltanex.events;

import com.seltanex.util.RadarConstants;

import java.util.Arrays;

/**
 * The sign's radar. The header lines of its histogram and HR analyzer CSV files, which the radar
 * statistics code (RadarConstants) names: index 0 for mph, 1 for kph. The rows follow them.
 */
public class RadarSource
{
	public static final String[] HISTOGRAM_HEADER_STRING = lines(RadarConstants.HISTOGRAM_HEADER_STRING);
	public static final String[] HR_ANALYZER_HEADER_STRING = lines(RadarConstants.HR_ANALYZER_HEADER_STRING);

	private static String[] lines(String[] headers)
	{
		// Each header gets a CRLF line ending so the rows can follow it directly. The mph/kph
		// index order is kept.
		return Arrays.stream(headers).map(h -> h + "\r\n").toArray(String[]::new);
	}
}
