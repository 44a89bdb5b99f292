package com.seltanex.solarnet;

import com.seltanex.util.Utilities;

import java.util.ArrayList;

/**
 * The font families of the server's font archive.
 */
public final class Fonts {
	private Fonts() {
	}

	/** The MD5s of the family's fonts; none for an unknown family. */
	public static byte[][] getFontFamilyMD5s(String family) {
		// getFamily returns a copy, so this loop runs without the archive's lock. Each stored
		// string is turned back into MD5 bytes.
		ArrayList<String> md5s = SolarNetServer.fontArchive.getFamily(family);
		byte[][] r = new byte[md5s.size()][];
		for (int i = 0; i < r.length; i++)
			r[i] = Utilities.stringToArray(md5s.get(i));
		return r;
	}
}
