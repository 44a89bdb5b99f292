/*
 * Checks text layout on a 48 by 27 board. The single frame rendered for a two-line message is
 * compared pixel by pixel with the same words drawn straight through the font. The MULTI text
 * produced for similar input is checked. Overlong text must be refused both by DisplayBuffer and
 * by toMulti. One font manager is shared by every path, so the expected and rendered pictures use
 * identical glyphs.
 */
package com.seltanex.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.seltanex.formats.Message;
import com.seltanex.formats.StaticString;
import com.seltanex.solarnet.MessageBoardDisplayInfo;
import com.seltanex.solarnet.SignPanelDescription;
import com.seltanex.util.TextDoesNotFitOnDisplayException;

import java.util.Iterator;

import org.junit.Test;

public class DisplayBufferTest {
	private final DisplayFontManager fonts = new DisplayFontManager();

	/**
	 * Every panel index gets the same 48 by 27 description; toMulti reads the board size and fonts
	 * from here.
	 */
	private final MessageBoardDisplayInfo board = new MessageBoardDisplayInfo() {
		public SignPanelDescription getSignPanelDescription(int panel) {
			SignPanelDescription d = new SignPanelDescription();
			d.boardWidth = 48;
			d.boardHeight = 27;
			return d;
		}
		public DisplayFontManager getUnitDisplayFontManager() {
			return fonts;
		}
	};

	@Test
	public void twoLineMessageLightsItsGlyphsCentred() {
		Message m = new Message(new StaticString("SLOW / DOWN"), "slow", 2000);
		Iterator<DisplayFrame> frames = m.frameIterator(48, 27, new DisplayBuffer(new NullDisplayPanel(48, 27), fonts), fonts, null, 20);
		DisplayFrame frame = frames.next();
		// A static message yields exactly one frame, held for the 2000 given to the Message.
		assertFalse(frames.hasNext());
		assertEquals(2000, frame.getDisplayTime());

		// Two 11 px lines 5 px apart are the largest that fit, filling all 27 rows.
		DisplayFont font = fonts.getFont("11pxRoadSafety");
		// A blank frame's grid is used as the canvas; it is indexed row first, so i runs over the
		// 27 rows.
		PictureElement[][] expected = new DisplayFrame(48, 27).getPixels();
		// Centring uses integer division, so an odd leftover drops one pixel: a 31 px word starts
		// at x = (48 - 31) / 2 = 8. The second line starts at row 16, one 11 px line plus the 5 px
		// gap.
		font.draw("SLOW", -1, expected, (48 - font.stringWidth("SLOW", -1)) / 2, 0);
		font.draw("DOWN", -1, expected, (48 - font.stringWidth("DOWN", -1)) / 2, 16);
		int lit = 0;
		for (int i = 0; i < 27; i++)
			for (int j = 0; j < 48; j++) {
				assertEquals("pixel " + j + "," + i, expected[i][j].getIntensity(), frame.getPixels()[i][j].getIntensity());
				// Pixels brighter than 127 are counted as lit, and getPixelDensity must report the
				// same count.
				lit += expected[i][j].getIntensity() > 127 ? 1 : 0;
			}
		assertEquals(lit, frame.getPixelDensity());
	}

	@Test
	public void multiTextBreaksWhereTheLayoutDid() throws Exception {
		// Lower-case input comes out upper-case, and the slash becomes the [nl] break.
		assertEquals("[jl3][fo254]SLOW[nl]DOWN", new StaticString("Slow / down").toMulti(board).toString());
	}

	@Test
	public void tooLongTextDoesNotFit() {
		String text = "THIS WARNING IS FAR TOO LONG TO FIT ON A BOARD OF FORTY EIGHT BY TWENTY SEVEN";
		// drawAutomaticText reports failure with false, while toMulti below reports it by
		// throwing.
		assertFalse(new DisplayBuffer(new NullDisplayPanel(48, 27), fonts).drawAutomaticText(text));
		try {
			new StaticString(text).toMulti(board);
			fail("no exception");
		} catch (TextDoesNotFitOnDisplayException expected) {
		}
	}
}
