/*
 * Turns a MULTI string into a MultiNode tree with the inner Parser and plays it through a
 * MultiRenderer that is built on first playback and kept until dispose. Parse errors and errors
 * thrown while rendering are both caught and turned into one blank frame for the display time, and
 * the message is kept as the rendering problem. The parser walks the text tag by tag. It keeps the
 * current font, justification, page times, flashing and spacing as state that each new item
 * copies, so a tag affects only what comes after it. reparse, dispose and invalidateDisplayCaches
 * all drop the renderer, so the next playback parses the text again.
 */
package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.MultiRenderer;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.TextDoesntFitException;

import java.io.DataInput;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Transient;

/**
 * NTCIP 1203 MULTI text, played by MultiRenderer. Written as tag 3 and the text as UTF. Problems
 * are reported as "MULTI &lt;error code&gt; &lt;position&gt; &lt;text&gt;".
 */
@Embedded
public class MultiString extends TextData
{
	/**
	 * Group 1 is the tag body without brackets, e.g. "[nl2]" gives "nl2"; a body can hold no ']'.
	 */
	private static final Pattern TAG = Pattern.compile("\\[([^\\]]*)\\]");
	/**
	 * A word with the whitespace around it, or a run of only whitespace; e.g. "A  B " gives "A  "
	 * then "B ", and a leading space attaches to the first word.
	 */
	private static final Pattern TOKEN = Pattern.compile("\\s*\\S+\\s*|\\s+");

	/**
	 * Null means the text has not been parsed since the last dispose.
	 */
	@Transient
	private MultiRenderer renderer;
	@Transient
	private String problem;

	/**
	 * Morphia constructor
	 */
	public MultiString() {
	}

	public MultiString(String text) {
		super(text);
	}

	MultiString(DataInput in) throws IOException {
		super(in);
	}

	@Override
	protected int tag() {
		return 3;
	}

	/**
	 * Parses the text again when next played.
	 */
	public void reparse() {
		dispose();
	}

	@Override
	public Iterator<DisplayFrame> frameIterator(int width, int height, int displayTime, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay) {
		try {
			// Parsing happens only while no renderer exists; later calls reuse the tree and only
			// rewind it.
			if(renderer == null) {
				// A fresh parse clears any problem left from an earlier one.
				problem = null;
				// The starting font is the NTCIP number of the manager's first font, or 1 if the
				// manager has none.
				int font = fontManager.getFonts().isEmpty() ? 1 : fontManager.getFonts().get(0).ntcipNumericID;
				// Milliseconds become tenths of a second for the default page on time, at least 1:
				// 2000 ms gives 20, and 50 ms gives 0, raised to 1.
				renderer = new MultiRenderer(width, height, fontManager, env, new Parser(text, font, Math.max(1, displayTime / 100)).root);
			}
		} catch(RuntimeException ex) {
			// Parser errors carry "MULTI <code> <position> ..." messages. The renderer stays null,
			// so the next call tries parsing again.
			return failed(ex.getMessage(), width, height, displayTime);
		}
		// Rewinds the kept renderer so each iterator plays from the first frame.
		renderer.reset();
		return new Iterator<DisplayFrame>() {
			boolean failed;
			@Override
			public boolean hasNext() {
				// The null check covers a dispose that runs while this iterator is still in use.
				return !failed && renderer != null && renderer.hasNext();
			}
			@Override
			public DisplayFrame next() {
				try {
					return renderer.next();
				} catch(TextDoesntFitException ex) {
					// A text-too-big error is reported as code 5 at the offset the renderer gives.
					return fail("MULTI 5 " + ex.position + " text too big for the board");
				} catch(RuntimeException ex) {
					return fail(ex.getMessage());
				}
			}
			// Marks this iterator finished and returns the blank frame as its last frame.
			private DisplayFrame fail(String message) {
				failed = true;
				return failed(message, width, height, displayTime).next();
			}
		};
	}

	/**
	 * Records the problem and gives a single blank width-by-height frame lasting the display time.
	 */
	private Iterator<DisplayFrame> failed(String message, int width, int height, int displayTime) {
		problem = message;
		DisplayFrame blank = new DisplayFrame(width, height);
		blank.setDisplayTime(displayTime);
		return Collections.singleton(blank).iterator();
	}

	@Override
	public void dispose() {
		if(renderer != null)
			renderer.dispose();
		renderer = null;
	}

	@Override
	public void invalidateDisplayCaches() {
		dispose();
	}

	@Override
	public String renderingProblem() {return problem;}
	/**
	 * Tags become spaces and the ends are trimmed: "[jl3]SLOW[nl]DOWN" becomes " SLOW DOWN", then
	 * "SLOW DOWN".
	 */
	@Override
	public String getPrettyText() {return TAG.matcher(text).replaceAll(" ").trim();}

	@Override
	public MultiBuilder toMulti(com.seltanex.solarnet.MessageBoardDisplayInfo mbDisplayInfo) {
		// The MULTI text is passed on as it is, with no check against the board.
		return new MultiBuilder().add(text);
	}

	/**
	 * Builds the node tree of a MULTI string: [fo] font, [jl] line and [jp] page justification,
	 * [nl] new line (with line spacing), [np] new page, [pt] page times, [fl]...[/fl] flashing,
	 * [sc]...[/sc] character spacing, [tr] text rectangle, [f] field, [g] graphic.
	 */
	private static final class Parser
	{
		/**
		 * The root holds pages. page, area and line are the current containers that new items and
		 * lines go into.
		 */
		final MultiNode root = new MultiNode();
		MultiNode page, area, line;
		/**
		 * Defaults: line justification 3 (centre), page justification 3 (middle), spacing -1 (the
		 * font's own), page off time 0.
		 */
		int font, on, off, jl = 3, jp = 3, spacing = -1, flashOn, flashOff;
		boolean flash, flashOnFirst;

		Parser(String multi, int font, int pageOnTime) {
			this.font = font;
			on = pageOnTime;
			// The first page, its full-board area and its first line exist before any text, so
			// text ahead of any tag has a line to go into.
			newPage();
			Matcher m = TAG.matcher(multi);
			int pos = 0;
			// For each tag, the text between the end of the last tag and this one is added first,
			// then the tag is applied, which keeps document order.
			for(; m.find(); pos = m.end()) {
				text(multi.substring(pos, m.start()), pos);
				try {
					// The tag body is lowercased, so "[NL]" and "[nl]" are the same tag.
					tag(m.group(1).toLowerCase(), m.start());
				} catch(NumberFormatException ex) {
					// A number that Integer.parseInt rejects, such as digits too large for an int,
					// is reported as code 4 at the tag's offset.
					throw new IllegalArgumentException("MULTI 4 " + m.start() + " bad tag value [" + m.group(1) + "]");
				}
			}
			// Text after the last tag, or the whole string when it has no tags.
			text(multi.substring(pos), pos);
		}

		private void newPage() {
			page = new MultiNode();
			// A new page takes the current page on and off times.
			page.pageOnTime = on;
			page.pageOffTime = off;
			root.children.add(page);
			// Area at x 1, y 1 with width and height 0, so it reaches the board's edges.
			newArea(1, 1, 0, 0);
		}

		private void newArea(int x, int y, int w, int h) {
			area = new MultiNode();
			area.options = new HashMap<String, Object>();
			area.options.put("x", x);
			area.options.put("y", y);
			area.options.put("width", w);
			area.options.put("height", h);
			page.children.add(area);
			// Each area starts with one line that has no line spacing option.
			newLine(null);
		}

		private void newLine(Integer lineSpacing) {
			line = new MultiNode();
			// The line takes the font and page justification in force when it starts.
			line.font = font;
			line.pageJustification = jp;
			// Line spacing is set only when [nl] carried a number, e.g. "[nl2]".
			if(lineSpacing != null) {
				line.options = new HashMap<String, Object>();
				line.options.put("Line Spacing", lineSpacing);
			}
			area.children.add(line);
		}

		/**
		 * Copies all current formatting state into the item, so later tags do not change items
		 * already added.
		 */
		private MultiNode item(String tag, int position) {
			MultiNode n = new MultiNode();
			n.tag = tag;
			n.position = position;
			n.font = font;
			n.pageOnTime = on;
			n.lineJustification = jl;
			n.characterSpacing = spacing;
			n.flash = flash;
			n.flashOnFirst = flashOnFirst;
			n.flashOnTime = flashOn;
			n.flashOffTime = flashOff;
			// Items are visible unless the caller hides them, as it does for markers and [jp]
			// items.
			n.visible = true;
			n.options = new HashMap<String, Object>();
			line.children.add(n);
			return n;
		}

		/**
		 * Words keep the spaces after them; a marker after each lets full justification spread
		 * the line there.
		 */
		private void text(String run, int position) {
			Matcher m = TOKEN.matcher(run);
			while(m.find()) {
				item(null, position + m.start()).text = m.group();
				// A marker follows each token that ends in whitespace: "A  B " gives "A  ",
				// marker, "B ", marker, each marker at the offset where its token ends.
				if(Character.isWhitespace(run.charAt(m.end() - 1))) {
					MultiNode marker = item(null, position + m.end());
					marker.visible = false;
					marker.whitespace = true;
				}
			}
		}

		private void tag(String t, int position) {
			Matcher m;
			// Patterns are tried in this order and the first full match wins; anything left over
			// is rejected as unsupported.
			if((m = Pattern.compile("nl(\\d*)").matcher(t)).matches())
				newLine(m.group(1).isEmpty() ? null : Integer.valueOf(m.group(1)));
			else if(t.equals("np"))
				newPage();
			else if((m = Pattern.compile("fo(\\d+)(,\\p{XDigit}{4})?").matcher(t)).matches())
				font = Integer.parseInt(m.group(1));
			else if((m = Pattern.compile("jl([1-5])").matcher(t)).matches())
				jl = Integer.parseInt(m.group(1));
			else if((m = Pattern.compile("jp([2-4])").matcher(t)).matches()) {
				// Sets the justification for later lines, and adds a hidden "jp" item that also
				// marks the change at this point in the current line.
				jp = Integer.parseInt(m.group(1));
				MultiNode n = item("jp", position);
				n.visible = false;
				n.options.put("Code", jp);
			} else if((m = Pattern.compile("pt(\\d*)(?:o(\\d*))?").matcher(t)).matches()) {
				// An empty number keeps the current value. "[pt30o5]" gives on 30 and off 5,
				// "[pto5]" keeps on, and "[pt]" keeps both. The current page and later pages both
				// take the values.
				on = page.pageOnTime = m.group(1).isEmpty() ? on : Integer.parseInt(m.group(1));
				off = page.pageOffTime = m.group(2) == null || m.group(2).isEmpty() ? off : Integer.parseInt(m.group(2));
			} else if((m = Pattern.compile("fl(?:t(\\d*)o(\\d*)|o(\\d*)t(\\d*))?").matcher(t)).matches()) {
				flash = true;
				flashOnFirst = m.group(3) == null;
				flashOn = number(flashOnFirst ? m.group(1) : m.group(4), 5);
				flashOff = number(flashOnFirst ? m.group(2) : m.group(3), 5);
			} else if(t.equals("/fl"))
				flash = false;
			else if((m = Pattern.compile("sc(\\d+)").matcher(t)).matches())
				spacing = Integer.parseInt(m.group(1));
			else if(t.equals("/sc"))
				spacing = -1;
			else if((m = Pattern.compile("tr(\\d+),(\\d+),(\\d+),(\\d+)").matcher(t)).matches())
				newArea(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
			else if((m = Pattern.compile("f(\\d+)(?:,(\\d+))?").matcher(t)).matches()) {
				// A field item keeps its field ID and an optional maximum length, and the root is
				// flagged as having fields.
				MultiNode n = item("f", position);
				n.options.put("Field ID", Integer.valueOf(m.group(1)));
				if(m.group(2) != null)
					n.options.put("Max Length", Integer.valueOf(m.group(2)));
				root.hasFields = true;
			} else if((m = Pattern.compile("g(\\d+)(?:,(\\d+),(\\d+)(?:,(\\p{XDigit}{4}))?)?").matcher(t)).matches()) {
				MultiNode n = item("g", position);
				n.options.put("ID", Integer.valueOf(m.group(1)));
				if(m.group(2) != null) {
					n.options.put("x", Integer.valueOf(m.group(2)));
					n.options.put("y", Integer.valueOf(m.group(3)));
				}
				if(m.group(4) != null)
					n.options.put("Graphic CRC", Integer.valueOf(m.group(4), 16));
			} else
				throw new IllegalArgumentException("MULTI 3 " + position + " unsupported tag [" + t + "]");
		}

		/**
		 * Null or empty digits, for an optional group that did not match or matched nothing, give
		 * the default.
		 */
		private static int number(String digits, int otherwise) {
			return digits == null || digits.isEmpty() ? otherwise : Integer.parseInt(digits);
		}
	}
}
