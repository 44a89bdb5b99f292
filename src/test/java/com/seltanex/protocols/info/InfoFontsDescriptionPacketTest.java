package com.seltanex.protocols.info;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class InfoFontsDescriptionPacketTest {
	/** The captured unit reply in main decodes into its 19 fonts, flags and NTCIP numbers included
	 * (other tests' threads may log to the captured output meanwhile). */
	@Test
	public void capturedSampleDecodesIntoItsFonts() {
		// System.out is swapped only around main and restored in finally, so a failing decode
		// still leaves the real output in place.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			InfoFontsDescriptionPacket.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String s = out.toString();
		assertTrue(s, s.contains("[19] {95pxRoadSafety(true, true, 237), 71pxRoadSafety(true, true, 238), "));
		assertTrue(s, s.contains(" 12pxRoadSafety(false, true, 245), ") && s.contains(" 7pxRoadSafety-compact(false, true, 0), 5pxRoadSafety(true, true, 249), }"));
	}
}
