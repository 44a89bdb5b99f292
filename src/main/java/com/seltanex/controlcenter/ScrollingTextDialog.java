package com.seltanex.controlcenter;

import com.seltanex.gui.ScrollingTextEditor;
import com.seltanex.gui.TR;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.ScrollingTextRequester;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Edits a scrolling-text page: a fixed top line, the scrolling line, a fixed bottom line and the
 * speed. On OK the requester gets the three lines and the speed in pixels per second.
 */
public class ScrollingTextDialog
{
	/**
	 * Handed to the editor as its limit for the scrolling text.
	 */
	private static final int MAX_SCROLLING_TEXT = 255;

	private final JFrame parent;
	private final ScrollingTextRequester requester;
	private final ScrollingTextEditor editor;

	public ScrollingTextDialog(JFrame parent, MediaFetcher mediaFetcher, DisplayFontManager fontManager, int boardWidth, ScrollingTextRequester requester, String top, String scroll, String bottom, int pixelsPerSecond)
	{
		this.parent = parent;
		this.requester = requester;
		editor = new ScrollingTextEditor(mediaFetcher, fontManager, MAX_SCROLLING_TEXT);
		editor.setText(top, scroll, bottom);
		editor.setPPS(pixelsPerSecond);
	}

	public void show()
	{
		// The requester is called only on OK; cancelling or closing hands nothing back. The speed
		// is in pixels per second, the same unit given to setPPS.
		if(JOptionPane.showConfirmDialog(parent, editor, TR.get("Scrolling Text"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
			requester.handleScrollingText(editor.getTopText(), editor.getScrollText(), editor.getBottomText(), editor.getPixelsPerSecond());
	}
}
