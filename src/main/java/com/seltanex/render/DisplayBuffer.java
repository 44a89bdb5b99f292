package com.seltanex.render;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Lays text out on a board's pixels with the fonts of a font manager and hands the result to the
 * board's panel.
 */
public class DisplayBuffer
{
	/** The fonts of the SFM font designators, characters 1 to 7. */
	private static final String[] DESIGNATED_FONTS = {null, "20pxRoadSafety", "11pxRoadSafety", "7pxRoadSafety-normal",
		"7pxRoadSafety-bold", "7pxRoadSafety-narrow", "7pxRoadSafety-condensed", "5pxRoadSafety"};

	private final BoardDisplayPanel panel;
	private DisplayFontManager fontManager;
	private final int width, height;
	private final PictureElement[][] buffer;

	/**
	 * Where each drawn character of a text went: the font, the height of each line and the space
	 * after it, the padding above the first line, and per drawn character (code) its line's y and
	 * its position in the text.
	 */
	public static class LayoutInformation
	{
		public DisplayFont font;
		public int[] lineHeights = {}, lineSpacings = {}, y = {};
		public int verticalPadding;
		private final String text;
		private int[] charPositions = {};

		public LayoutInformation(String text) {
			this.text = text;
		}

		public int codeToCharPosition(int code) {
			return code < charPositions.length ? charPositions[code] : text.length();
		}
	}

	/** One laid-out line: its font, the characters drawn and where each came from. */
	private static final class Line
	{
		final DisplayFont font;
		final StringBuilder text = new StringBuilder();
		final ArrayList<Integer> positions = new ArrayList<Integer>();

		Line(DisplayFont font) {
			this.font = font;
		}

		void add(char c, int position) {
			text.append(c);
			positions.add(position);
		}
	}

	public DisplayBuffer(BoardDisplayPanel panel, DisplayFontManager fontManager) {
		this.panel = panel;
		this.fontManager = fontManager;
		width = panel.boardWidth();
		height = panel.boardHeight();
		buffer = new PictureElement[height][width];
		clearBuffer();
	}

	public void setFontManager(DisplayFontManager fontManager) {
		this.fontManager = fontManager;
	}

	public void clearBuffer() {
		PictureElement.clear(buffer, width, height);
	}

	public PictureElement[][] getBuffer() {
		return buffer;
	}

	/**
	 * Shows the buffer on the panel.
	 */
	public void drawBuffer() {
		DisplayFrame frame = new DisplayFrame(buffer, true);
		panel.draw(frame, frame.getPixelDensity());
	}

	public boolean drawAutomaticText(String text) {
		return drawAutomaticText(text, new LayoutInformation(text));
	}

	/**
	 * Breaks the text into centred lines with the tallest layout font that fits it on the board.
	 * A newline or a slash between spaces forces a break. Returns false, leaving the board blank,
	 * when no font fits.
	 */
	public boolean drawAutomaticText(String text, LayoutInformation li) {
		clearBuffer();
		ArrayList<DisplayFont> fonts = new ArrayList<DisplayFont>();
		for(DisplayFont f : fontManager.getFonts())
			if(f.useForDynamicLayout)
				fonts.add(f);
		if(fonts.isEmpty())
			fonts.addAll(fontManager.getFonts());
		fonts.sort(Comparator.comparingInt((DisplayFont f) -> -f.height));
		boolean fits = false;
		for(DisplayFont f : fonts) {
			ArrayList<Line> lines = wrap(text, f);
			int spacing = Math.max(f.spacing_top, f.spacing_bottom);
			if(lines != null && lines.size() <= (height + spacing) / (f.height + spacing)) {
				place(lines, li, null);
				fits = true;
				break;
			}
		}
		drawBuffer();
		return fits;
	}

	private ArrayList<Line> wrap(String text, DisplayFont f) {
		if(f.getCharacter(' ') == null)
			return null;
		ArrayList<Line> lines = new ArrayList<Line>();
		Line line = new Line(f);
		int n = text.length();
		for(int i = 0; i < n; ) {
			char c = text.charAt(i);
			boolean slash = c == '/' && i > 0 && Character.isWhitespace(text.charAt(i - 1)) && (i + 1 == n || Character.isWhitespace(text.charAt(i + 1)));
			if(c == '\n' || slash) {
				lines.add(line);
				line = new Line(f);
				i++;
			} else if(Character.isWhitespace(c)) {
				i++;
			} else {
				int j = i;
				while(j < n && !Character.isWhitespace(text.charAt(j)))
					j++;
				String word = text.substring(i, j);
				if(!f.canDisplay(word) || f.stringWidth(word, -1) > width)
					return null;
				if(line.text.length() > 0 && f.stringWidth(line.text + " " + word, -1) > width) {
					lines.add(line);
					line = new Line(f);
				}
				if(line.text.length() > 0)
					line.add(' ', i - 1);
				for(int k = i; k < j; k++)
					line.add(text.charAt(k), k);
				i = j;
			}
		}
		if(line.text.length() > 0 || lines.isEmpty())
			lines.add(line);
		return lines;
	}

	/**
	 * Draws the lines centred on the board and records the layout.
	 */
	private void place(ArrayList<Line> lines, LayoutInformation li, DisplayFontCharacter[][] chars) {
		int n = lines.size();
		li.lineHeights = new int[n];
		li.lineSpacings = new int[Math.max(0, n - 1)];
		int total = 0, codes = 0;
		for(int i = 0; i < n; i++) {
			DisplayFont f = lines.get(i).font;
			total += li.lineHeights[i] = f.height;
			if(i + 1 < n) {
				DisplayFont next = lines.get(i + 1).font;
				total += li.lineSpacings[i] = Math.max(Math.max(f.spacing_top, f.spacing_bottom), Math.max(next.spacing_top, next.spacing_bottom));
			}
			codes += lines.get(i).positions.size();
		}
		li.font = n > 0 ? lines.get(0).font : null;
		li.verticalPadding = Math.max(0, (height - total) / 2);
		li.y = new int[codes];
		li.charPositions = new int[codes];
		int y = li.verticalPadding, code = 0;
		for(int i = 0; i < n; i++) {
			Line line = lines.get(i);
			DisplayFont f = line.font;
			int x = (width - f.stringWidth(line.text.toString(), -1)) / 2;
			DisplayFontCharacter[] glyphs = new DisplayFontCharacter[line.text.length()];
			for(int k = 0; k < glyphs.length; k++, code++) {
				glyphs[k] = f.getCharacter(line.text.charAt(k));
				glyphs[k].draw(buffer, x, y, f.height, true);
				x += glyphs[k].width + f.characterSpacing;
				li.y[code] = y;
				li.charPositions[code] = line.positions.get(k);
			}
			if(chars != null && i < chars.length)
				chars[i] = glyphs;
			y += li.lineHeights[i] + (i < li.lineSpacings.length ? li.lineSpacings[i] : 0);
		}
	}

	public void drawFormattedText(int lineCount, String text) {
		drawFormattedText(lineCount, text, null, new LayoutInformation(text));
	}

	/**
	 * Draws SFM text: one line per newline, each centred, at least lineCount lines. A font
	 * designator at the start of a line (character 1 to 7, or \b, two digits giving the length
	 * and a font name) sets the font from there on; flashing (\f) and graphic (vertical tab)
	 * codes with their two digits, and other control characters, are not drawn. chars receives
	 * the glyphs of each line.
	 */
	public void drawFormattedText(int lineCount, String text, DisplayFontCharacter[][] chars, LayoutInformation li) {
		clearBuffer();
		DisplayFont font = fontManager.getFont("7pxRoadSafety-normal");
		if(font == null && !fontManager.getFonts().isEmpty())
			font = fontManager.getFonts().get(0);
		if(font == null)
			return;
		ArrayList<Line> lines = new ArrayList<Line>();
		int start = 0;
		while(start < text.length() || lines.size() < lineCount) {
			int end = text.indexOf('\n', start);
			if(end < 0)
				end = text.length();
			int i = start;
			String designated = null;
			if(i < end && text.charAt(i) >= 1 && text.charAt(i) <= 7)
				designated = DESIGNATED_FONTS[text.charAt(i++)];
			else if(i + 3 <= end && text.charAt(i) == '\b' && text.substring(i + 1, i + 3).matches("\\d\\d")) {
				int length = Integer.parseInt(text.substring(i + 1, i + 3));
				designated = text.substring(i + 3, Math.min(end, i + 3 + length));
				i += 3 + length;
			}
			if(designated != null && fontManager.getFont(designated) != null)
				font = fontManager.getFont(designated);
			Line line = new Line(font);
			for(; i < end; i++) {
				char c = text.charAt(i);
				if(c == '\f' || c == '\u000b')
					i += 2;
				else if(c >= ' ' && font.getCharacter(c) != null)
					line.add(c, i);
			}
			lines.add(line);
			start = Math.min(text.length(), end + 1);
		}
		place(lines, li, chars);
	}
}
