package com.seltanex.gui;

import static org.junit.Assert.assertEquals;

import com.seltanex.controlcenter.SequenceItemText;
import com.seltanex.formats.Annotation;
import com.seltanex.formats.Message;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.util.MediaFetcher;

import java.lang.reflect.Proxy;

import javax.swing.JTextField;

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

	@Test
	public void dynamicTextKeepsAGraphicSource()
	{
		String graphic = "<graphic sourceID=\"radar\"><alternate>none</alternate></graphic>";
		MediaFetcher fetcher = (MediaFetcher) Proxy.newProxyInstance(MediaFetcher.class.getClassLoader(), new Class<?>[] {MediaFetcher.class},
			(proxy, method, args) -> method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null);
		String[] saved = new String[1];
		DynamicTextEditor editor = new DynamicTextEditor(fetcher, t -> saved[0] = t, null, 48, 27, new DisplayFontManager(), graphic, null);
		editor.okButton.doClick();
		assertEquals(graphic, saved[0]);
	}

	@Test
	public void screenKeyboardArrowKeepsTheText()
	{
		JTextField field = new JTextField("abc");
		field.setCaretPosition(1);
		ScreenKeyboard keyboard = new ImageScreenKeyboard();
		keyboard.setTarget(field);
		keyboard.activateMapping(new ScreenKeyboard.ActionMapping(0, 0, 1, 1, ScreenKeyboard.ACTION_CODE, (char) 14, null));
		keyboard.activateMapping(new ScreenKeyboard.ActionMapping(0, 0, 1, 1, ScreenKeyboard.ACTION_CODE, 'x', null));
		assertEquals("abxc", field.getText());
	}
}
