package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.solarnet.MessageBoardDisplayInfo;
import com.seltanex.util.TextDoesNotFitOnDisplayException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

import org.mongodb.morphia.annotations.Embedded;

/**
 * The content of one message page. Written as a tag byte then the content: 0 StaticString,
 * 1 Image, 2 DynamicString, 3 MultiString, 4 LongString, 5 SfmString, 6 ScrollingText,
 * 7 Sfm2String.
 */
@Embedded
public abstract class MessageData
{
	public abstract void write(DataOutput out) throws IOException;
	public abstract Iterator<DisplayFrame> frameIterator(int width, int height, int displayTime, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay);
	public abstract void dispose();
	public abstract String renderingProblem();
	public abstract void invalidateDisplayCaches();
	public abstract String getTitle();
	public abstract String getPrettyText();
	public abstract MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo) throws TextDoesNotFitOnDisplayException;

	/**
	 * Each tag must match the first byte written by that class's write method, e.g. Image writes 1
	 * and ScrollingText writes 6.
	 */
	public static MessageData read(DataInput in) throws IOException {
		int tag = in.readUnsignedByte();
		switch(tag) {
			case 0: return new StaticString(in);
			case 1: return new Image(in);
			case 2: return new DynamicString(in);
			case 3: return new MultiString(in);
			case 4: return new LongString(in);
			case 5: return new SfmString(in);
			case 6: return new ScrollingText(in);
			case 7: return new Sfm2String(in);
			default: throw new IOException("Unknown message data tag " + tag);
		}
	}

	/**
	 * The NTCIP number of the unit's font of that name, or else of the numbered font closest to
	 * its height (taken from the name, e.g. 7 for "7pxRoadSafety-bold") that has every character
	 * of the text; 0 when there is none.
	 */
	protected int getClosestFontMatch(MessageBoardDisplayInfo info, String fontName, String upperText) {
		DisplayFontManager fm = info.getUnitDisplayFontManager();
		// Line breaks are removed so that only characters that are drawn have to be in the font.
		String text = upperText.replace("\n", "");
		DisplayFont wanted = fm.getFont(fontName);
		// A font without an NTCIP number (0 or less) can't be named in MULTI, so it is never
		// returned.
		if(wanted != null && wanted.ntcipNumericID > 0 && wanted.canDisplay(text))
			return wanted.ntcipNumericID;
		// This keeps the leading digits of the name, e.g. "7pxRoadSafety-bold" gives "7". A name
		// with no leading digits gives "", and the height then falls back to 7.
		String digits = fontName.replaceAll("^(\\d*).*", "$1");
		// A known font gives its real height even when it was rejected above.
		int height = wanted != null ? wanted.height : digits.isEmpty() ? 7 : Integer.parseInt(digits);
		DisplayFont best = null;
		for(DisplayFont f : fm.getFonts())
			if(f.ntcipNumericID > 0 && f.canDisplay(text) && (best == null || Math.abs(f.height - height) < Math.abs(best.height - height)))
				best = f;
		return best == null ? 0 : best.ntcipNumericID;
	}
}
