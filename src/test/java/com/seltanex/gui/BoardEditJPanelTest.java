package com.seltanex.gui;

import static org.junit.Assert.assertEquals;

import com.seltanex.controlcenter.SequenceItemText;
import com.seltanex.formats.Annotation;
import com.seltanex.formats.Message;
import com.seltanex.render.DisplayFontManager;

import org.junit.Test;

/** A page of the message composer: text typed into its board in a font of the board's lines. */
public class BoardEditJPanelTest
{
	@Test
	public void lineEffectsKeepEveryLine()
	{
		DisplayFontManager fonts = new DisplayFontManager();
		BoardEditJPanel board = new BoardEditJPanel(48, 27, fonts);
		SequenceItemText page = new SequenceItemText(null, 2000, null, Annotation.NULL_ARRAY, board, fonts, "");
		board.setDisplayFont(fonts.getFont("11pxRoadSafety"));
		page.changedFont();
		for (char c : "FLASH\nTEST".toCharArray())
			board.insertChar(c);
		// Line 1 flashes, line 2 gets the chevrons ">>>>".
		page.lineEffects.flashing[0] = true;
		page.lineEffects.graphics[1] = 5;
		assertEquals("\u0002FLASH\f32\nTEST\u000b05\n", ((Message) page.toSequenceComponent()).getData().toString());
	}
}
