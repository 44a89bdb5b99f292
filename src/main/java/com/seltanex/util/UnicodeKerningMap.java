package com.seltanex.util;

import java.util.HashMap;

import org.mongodb.morphia.annotations.Embedded;

/** Kerning of a font: the spacing adjustment, in pixels, keyed by the pair of characters. */
@Embedded
public class UnicodeKerningMap
{
	/**
	 * The key is the two characters as one string, e.g. "AV".
	 */
	public HashMap<String, Integer> pairs = new HashMap<String, Integer>();
}
