/*
 * Puts a DynamicTextEditor in a new top-level window centred on the main frame. The editor's
 * callback disposes the window and then passes the text to the requester. The board size, font
 * manager and format go straight to the editor.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.DynamicTextEditor;
import com.seltanex.gui.TR;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.TextRequester;

import javax.swing.JFrame;

/**
 * A DynamicTextEditor in a window of its own, which closes when the text is finished or canceled.
 */
public class DynamicTextEditorFrame
{
	public DynamicTextEditorFrame(MediaFetcher mediaFetcher, TextRequester requester, DataSourcesListModel dataSources, int boardWidth, int boardHeight, DisplayFontManager fontManager, String format)
	{
		JFrame frame = new JFrame(TR.get("Live Data Text"));
		DynamicTextEditor editor = new DynamicTextEditor(mediaFetcher, t -> {
			frame.dispose();
			requester.handleText(t);
		}, dataSources, boardWidth, boardHeight, fontManager, format, null);
		frame.getContentPane().add(editor.getGuiComponent());
		frame.pack();
		frame.setLocationRelativeTo(ControlCenter.frame);
		frame.setVisible(true);
	}
}
