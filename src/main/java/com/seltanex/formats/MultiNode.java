package com.seltanex.formats;

import com.seltanex.render.DisplayFont;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A node of a parsed MULTI string. The root holds pages, a page its text areas (options x, y,
 * width, height, 1-based, 0 reaching the edge), an area its lines, a line its items: text runs,
 * fields (tag "f"), graphics ("g"), page justification ("jp") and invisible whitespace markers
 * where a line may be spread out. Times are in tenths of a second; MultiRenderer fills in the
 * sizes and positions.
 */
public class MultiNode
{
	/**
	 * The children are pages under the root, text areas under a page, lines under an area, and
	 * items under a line.
	 */
	public final ArrayList<MultiNode> children = new ArrayList<MultiNode>();
	public HashMap<String, Object> options;
	public String tag, text;
	/** NTCIP font number. */
	public int font;
	public DisplayFont displayFont;
	/** Offset in the MULTI string, for error reports. */
	public int position;
	public int pageOnTime, pageOffTime, frameCount, frameIndex;
	public boolean flash, flashOnFirst;
	public int flashOnTime, flashOffTime;
	public boolean hasFields, cacheValid, visible, whitespace;
	/** Pixels between characters; -1 for the font's own. */
	public int characterSpacing = -1;
	public int width, height, x, y, padding_top;
	/** 2 top, 3 middle, 4 bottom. */
	public int pageJustification;
	/** 1 or 2 left, 3 centre, 4 right, 5 full. */
	public int lineJustification;

	/**
	 * The space put between this item and the one before it.
	 */
	public int calculateFirstCharacterSpacing() {
		if(displayFont == null)
			return 0;
		// With no font, there is no spacing. -1 means the font's average spacing, and any other
		// value is used as given.
		return characterSpacing == -1 ? displayFont.calculateAverageSpacing() : characterSpacing;
	}

	/**
	 * The space put between this item and the one after it.
	 */
	public int calculateLastCharacterSpacing() {
		// The spacing is the same on both sides of an item.
		return calculateFirstCharacterSpacing();
	}
}
