package com.seltanex.gui;

import com.seltanex.formats.Sequence;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.util.MediaFetcher;

import java.awt.Color;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Undecorated popup that renders a preview of a message sequence next to a
 * given screen location.
 */
public class MessagePreviewPopup extends JDialog {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Board size in pixels; replaced by the width and height of each preview.
	 */
	BufferJPanel  panel;
	SequenceRenderer renderer;
	int boardWidth = 48;
	int boardHeight = 27;

	public boolean currentlyPreviewing = false;
	
	public static final String LOG_ID = "MessagePreviewPopup";
	
	public MessagePreviewPopup(JFrame parent) {
		super(parent);
		setUndecorated(true);
		panel = new BufferJPanel(boardWidth, boardHeight);
		panel.setLedColor(0x66,  0xbb, 0xff);
		renderer = new SequenceRenderer();
		// The renderer thread starts now but draws nothing until setRender(true) in
		// previewMessage.
		renderer.setStartSequence(false);
		renderer.start();
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()), BorderFactory.createLineBorder(Color.BLACK, 2)));
		getContentPane().add(panel);
		pack();
	}
	
	public void previewMessage(Sequence sequence, Point location, MediaFetcher fetcher, int width, int height, DisplayFontManager font_manager, int gap_ms, OperatingEnvironment env) {
		int[] board_sizes = new int[3];
		fetcher.getPixelDisplaySizes(width, height, board_sizes, false);

		panel.setType(env.getMessageBoardType()); // so the proper board is displayed.
		// board_sizes is filled by getPixelDisplaySizes just above.
		panel.resizeBoard(boardWidth = width, boardHeight = height, board_sizes[0], board_sizes[1],  board_sizes[2]);
		
		// Packs again because the board size may have changed, and the height is used below.
		pack(); // Size the panel.
		
		Point position = location;

		int x, y;
		x = position.x;
		y = position.y;

		x += 48; // so popup doesn't obscure the text item
		// Centres the popup vertically on the point, then clamps it so it never goes above the
		// screen top.
		y -= getHeight() >> 1;
		y += 1;
		y = Math.max(0,  y);
		Point popupPos = new Point(x,y);

		setLocation(popupPos);

		// render preview
		renderer.setParameters(panel, font_manager, 1, gap_ms, env, new SpecialEffects());
		renderer.setSequence(sequence);
		renderer.setRender(true);
		currentlyPreviewing = true;
		setVisible(true);
	}

	@Override
	public void hide() {
		// Stops the preview only while previewing; the dialog is hidden either way.
		if (currentlyPreviewing) {
			renderer.setRender(false); // stop the renderer
			currentlyPreviewing = false;
			super.setVisible(false);
			super.hide();
			panel.clearBoard();
		} else {
			super.hide();
		}
	}

	@Override
	public void setVisible(boolean b) {
		if (!b && currentlyPreviewing) { 
			// Rendering stops before the board is cleared so a later frame can't redraw it.
			renderer.setRender(false); // stop the renderer first.
			currentlyPreviewing = false;
			panel.clearBoard();
		}
		super.setVisible(b);
	}
	
}
