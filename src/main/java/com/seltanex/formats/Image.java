/*
 * Holds a picture as a grid of intensity elements, its 1-based board position and the text areas
 * laid over it, and moves it to and from a binary stream. frameIterator builds one frame on first
 * use, drawing the picture and then each text area into it through the clipping draw method, and
 * reuses that frame until dispose or invalidateDisplayCaches clears it. equals compares size,
 * position, areas and pixel intensities.
 */
package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.GrayscalePictureElement;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.NullDisplayPanel;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.PictureElement;
import com.seltanex.solarnet.MessageBoardDisplayInfo;
import com.seltanex.util.TextDoesNotFitOnDisplayException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Transient;

/**
 * A picture placed on the board with its top left pixel at x, y (1-based), with text areas over
 * it. Written as tag 1, u16 width, height, x, y, one intensity byte per pixel row by row, u8 text
 * area count and the areas.
 */
@Embedded
public class Image extends MessageData
{
	/**
	 * Derived from the grid; an empty grid gives 0 by 0.
	 */
	public int width, height;
	/**
	 * 1-based; frameIterator subtracts 1 before calling draw.
	 */
	private int x, y;
	@Embedded
	private PictureElement[][] pixels;
	@Embedded
	private TextAreaBlock[] textAreas;

	/**
	 * Lazily built and cached; a fresh frame is built only after it is cleared.
	 */
	@Transient
	private DisplayFrame frame;

	/**
	 * Morphia constructor
	 */
	public Image() {
	}

	public Image(PictureElement[][] pixels, int x, int y, TextAreaBlock[] textAreas) {
		this.pixels = pixels;
		height = pixels.length;
		// draw and equals index each row up to this width, so rows shorter than the first one are
		// not allowed.
		width = height > 0 ? pixels[0].length : 0;
		this.x = x;
		this.y = y;
		this.textAreas = textAreas;
	}

	/**
	 * write emits tag 1 first, but reading starts at width, so the caller must already have
	 * consumed the tag byte.
	 */
	Image(DataInput in) throws IOException {
		width = in.readUnsignedShort();
		height = in.readUnsignedShort();
		x = in.readUnsignedShort();
		y = in.readUnsignedShort();
		pixels = new PictureElement[height][width];
		for(PictureElement[] row : pixels)
			for(int j = 0; j < width; j++) {
				int level = in.readUnsignedByte();
				// Levels 0 and 255 reuse the shared BLACK and WHITE elements; any other level gets
				// its own element.
				row[j] = level == 0 ? GrayscalePictureElement.BLACK : level == 255 ? GrayscalePictureElement.WHITE : new GrayscalePictureElement(level);
			}
		textAreas = new TextAreaBlock[in.readUnsignedByte()];
		for(int i = 0; i < textAreas.length; i++)
			textAreas[i] = new TextAreaBlock(in);
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(1);
		// writeShort keeps only the low 16 bits, so sizes and positions must lie in 0..65535 to
		// read back the same.
		out.writeShort(width);
		out.writeShort(height);
		out.writeShort(x);
		out.writeShort(y);
		for(PictureElement[] row : pixels)
			for(PictureElement p : row)
				out.writeByte(p.getIntensity());
		// The count is read back as one unsigned byte, so there must be at most 255 areas.
		out.writeByte(textAreas.length);
		for(TextAreaBlock area : textAreas)
			area.write(out);
	}

	/**
	 * Copies the picture into dst with its top left pixel at x, y (0-based); what falls outside
	 * dst is left out.
	 */
	public void draw(PictureElement[][] dst, int x, int y) {
		// Worked example: x = -2 and width 5 into rows of length 4 makes j run from 2 to 4,
		// filling destination columns 0 to 2.
		for(int i = Math.max(0, -y); i < height && y + i < dst.length; i++)
			for(int j = Math.max(0, -x); j < width && x + j < dst[y + i].length; j++)
				dst[y + i][x + j] = pixels[i][j];
	}

	@Override
	public Iterator<DisplayFrame> frameIterator(int width, int height, int displayTime, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay) {
		if(frame == null) {
			frame = new DisplayFrame(width, height);
			draw(frame.getPixels(), x - 1, y - 1);
			for(TextAreaBlock area : textAreas) {
				// Each area is laid out in its own off-screen buffer of the area's size, wrapped
				// as an area-free Image and drawn clipped at its position, over the picture and
				// over earlier areas.
				DisplayBuffer text = new DisplayBuffer(new NullDisplayPanel(area.width, area.height), fontManager);
				text.drawAutomaticText(area.text);
				new Image(text.getBuffer(), 1, 1, TextAreaBlock.NULL_ARRAY).draw(frame.getPixels(), area.x - 1, area.y - 1);
			}
		}
		// The cached frame is shared between calls, so only its display time changes here.
		frame.setDisplayTime(displayTime);
		return Collections.singleton(frame).iterator();
	}

	@Override
	public void dispose() {
		frame = null;
	}

	@Override
	public void invalidateDisplayCaches() {
		frame = null;
	}

	@Override
	public String renderingProblem() {return null;}
	@Override
	public String getTitle() {return "Image";}
	@Override
	public String getPrettyText() {return "[" + width + "x" + height + " image]";}

	/**
	 * A picture has no MULTI form.
	 */
	@Override
	public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo) throws TextDoesNotFitOnDisplayException {
		throw new TextDoesNotFitOnDisplayException("A picture can not be sent as MULTI text.");
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof Image))
			return false;
		Image m = (Image)o;
		// Pixels are compared by intensity, so different element objects with equal levels count
		// as equal.
		if(width != m.width || height != m.height || x != m.x || y != m.y || !Arrays.equals(textAreas, m.textAreas))
			return false;
		for(int i = 0; i < height; i++)
			for(int j = 0; j < width; j++)
				if(pixels[i][j].getIntensity() != m.pixels[i][j].getIntensity())
					return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Uses only size and position, which equal images share. Example: width 2, height 3, x 1,
		// y 1 gives (62 + 3) × 31 + 7 + 1 = 2023.
		return (width * 31 + height) * 31 + x * 7 + y;
	}
}
