package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.NullDisplayPanel;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.solarnet.MessageBoardDisplayInfo;
import com.seltanex.util.TextDoesNotFitOnDisplayException;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Transient;

/**
 * Text too long for one page, shown over as many pages as it needs, each for the display time.
 * Written as tag 4 and the text as UTF.
 */
@Embedded
public class LongString extends TextData
{
	@Transient
	private ArrayList<DisplayFrame> frames;
	@Transient
	private String problem;

	/**
	 * Morphia constructor
	 */
	public LongString() {
	}

	public LongString(String text) {
		super(text);
	}

	LongString(DataInput in) throws IOException {
		super(in);
	}

	@Override
	protected int tag() {
		return 4;
	}

	/**
	 * Fills each page with as many words as fit on it; a word that fits nowhere is a page of its
	 * own.
	 */
	private ArrayList<String> pages(DisplayBuffer buffer) {
		ArrayList<String> pages = new ArrayList<String>();
		String page = "";
		// Empty or all-blank text splits to a single empty word, so the result is one empty page.
		for(String word : text.trim().split("\\s+")) {
			// drawAutomaticText is used as the fit test and draws into the buffer as it does so.
			// An empty page always takes the word, which is how a word too long for any page gets
			// a page of its own.
			if(!page.isEmpty() && !buffer.drawAutomaticText(page + " " + word)) {
				pages.add(page);
				page = "";
			}
			page = page.isEmpty() ? word : page + " " + word;
		}
		// The last page is added even when empty, so there is always at least one page.
		pages.add(page);
		return pages;
	}

	@Override
	public Iterator<DisplayFrame> frameIterator(int width, int height, int displayTime, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay) {
		// The pages and frames are worked out once and kept until dispose or
		// invalidateDisplayCaches.
		if(frames == null) {
			frames = new ArrayList<DisplayFrame>();
			problem = null;
			for(String page : pages(buffer)) {
				// Each page is drawn again because pages() leaves the buffer holding its last fit
				// attempt. The frame must be taken right after this draw.
				if(!buffer.drawAutomaticText(page))
					problem = "\"" + page + "\" does not fit on the board.";
				frames.add(new DisplayFrame(buffer.getBuffer(), true));
			}
		}
		for(DisplayFrame f : frames)
			f.setDisplayTime(displayTime);
		return frames.iterator();
	}

	@Override
	public void dispose() {
		frames = null;
	}

	@Override
	public void invalidateDisplayCaches() {
		frames = null;
	}

	@Override
	public String renderingProblem() {return problem;}
	@Override
	public String getPrettyText() {return text;}

	/**
	 * The pages the unit's board and fonts give, as MULTI pages.
	 */
	@Override
	public MultiBuilder toMulti(MessageBoardDisplayInfo info) throws TextDoesNotFitOnDisplayException {
		// The pages are laid out for the board size of sign panel 0 with the unit's fonts, so the
		// split matches what the unit would show.
		DisplayBuffer buffer = new DisplayBuffer(new NullDisplayPanel(info.getSignPanelDescription(0).boardWidth, info.getSignPanelDescription(0).boardHeight), info.getUnitDisplayFontManager());
		return new StaticString(String.join(" | ", pages(buffer))).toMulti(info);
	}
}
