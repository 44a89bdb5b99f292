/*
 * Draws the top and bottom lines once as a fixed background, using the buffer's formatted text
 * layout with the middle line left empty. Each frame then paints the scrolling line onto that
 * background, one pixel further left than the frame before. The font and the scrolling line's y
 * come from the layout information filled in while drawing the background. Each frame lasts 1000 /
 * pixelsPerSecond ms, so the total run time depends on the speed and the text's width. The stream
 * constructor reads fields in the order write puts them after the tag, and toMulti always throws.
 */
package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontCharacter;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.PictureElement;
import com.seltanex.solarnet.MessageBoardDisplayInfo;
import com.seltanex.util.TextDoesNotFitOnDisplayException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

import org.mongodb.morphia.annotations.Embedded;

/**
 * A middle line that scrolls from right to left at a speed in pixels per second, between a
 * fixed top and bottom line. Written as tag 6, the three lines as UTF and u8 speed.
 */
@Embedded
public class ScrollingText extends MessageData
{
	private String top, scroll, bottom;
	private int pixelsPerSecond;

	/**
	 * Morphia constructor
	 */
	public ScrollingText() {
	}

	public ScrollingText(String top, String scroll, String bottom, int pixelsPerSecond) {
		this.top = top;
		this.scroll = scroll;
		this.bottom = bottom;
		this.pixelsPerSecond = pixelsPerSecond;
	}

	ScrollingText(DataInput in) throws IOException {
		// Reads top, scroll, bottom and speed in write's order; MessageData.read has already taken
		// the tag byte.
		this(in.readUTF(), in.readUTF(), in.readUTF(), in.readUnsignedByte());
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(6);
		out.writeUTF(top);
		out.writeUTF(scroll);
		out.writeUTF(bottom);
		// The speed is one byte, read back unsigned, so 0 to 255.
		out.writeByte(pixelsPerSecond);
	}

	/**
	 * One frame per pixel of movement, until the text has passed the left edge.
	 */
	@Override
	public Iterator<DisplayFrame> frameIterator(int width, int height, int displayTime, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay) {
		DisplayBuffer.LayoutInformation li = new DisplayBuffer.LayoutInformation(top);
		// The empty line between top and bottom leaves room for the scrolling text. This call also
		// fills li with the font and line metrics used below.
		buffer.drawFormattedText(3, top + "\n\n" + bottom + "\n", null, li);
		final DisplayFrame base = new DisplayFrame(buffer.getBuffer(), true);
		final DisplayFont font = li.font;
		// If the layout chose no font, there are no frames.
		if(font == null)
			return Collections.emptyIterator();
		// The top padding plus the first line's height and spacing is where the second line
		// starts; e.g. padding 1, height 7 and spacing 2 give y 10.
		final int y = li.verticalPadding + li.lineHeights[0] + li.lineSpacings[0];
		int textWidth = 0;
		// Characters the font lacks are skipped here and when drawing, so the measured and drawn
		// widths match; e.g. three characters 5 wide with spacing 1 give 18.
		for(char c : scroll.toCharArray())
			if(font.getCharacter(c) != null)
				textWidth += font.getCharacter(c).width + font.characterSpacing;
		// x runs from width down to 1 - textWidth, so the text enters at the right edge and leaves
		// the left edge completely; width 96 and textWidth 18 give 114 frames.
		final int steps = width + textWidth;
		return new Iterator<DisplayFrame>() {
			int step;
			@Override
			public boolean hasNext() {
				return step < steps;
			}
			@Override
			public DisplayFrame next() {
				DisplayFrame f = new DisplayFrame(base.getPixels(), true);
				// The first frame puts the text at x = width, just past the right edge.
				int x = width - step++;
				for(char c : scroll.toCharArray()) {
					DisplayFontCharacter g = font.getCharacter(c);
					if(g != null) {
						g.draw(f.getPixels(), x, y, font.height, true);
						x += g.width + font.characterSpacing;
					}
				}
				f.disposeAfterCache = true;
				// 20 px/s gives 50 ms per frame, so 114 frames last 5.7 s. A speed of 0 is treated
				// as 1, giving 1000 ms.
				f.setDisplayTime(1000 / Math.max(1, pixelsPerSecond));
				return f;
			}
		};
	}

	@Override
	public void dispose() {}
	@Override
	public void invalidateDisplayCaches() {}
	@Override
	public String renderingProblem() {return null;}
	@Override
	public String getTitle() {return scroll;}
	@Override
	public String getPrettyText() {return top + " / " + scroll + " / " + bottom;}

	/**
	 * Moving text has no MULTI form here.
	 */
	@Override
	public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo) throws TextDoesNotFitOnDisplayException {
		throw new TextDoesNotFitOnDisplayException("Scrolling text can not be sent as MULTI text.");
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof ScrollingText))
			return false;
		ScrollingText s = (ScrollingText)o;
		// Compares the same four fields that hashCode uses.
		return top.equals(s.top) && scroll.equals(s.scroll) && bottom.equals(s.bottom) && pixelsPerSecond == s.pixelsPerSecond;
	}

	@Override
	public int hashCode() {
		return Objects.hash(top, scroll, bottom, pixelsPerSecond);
	}
}
