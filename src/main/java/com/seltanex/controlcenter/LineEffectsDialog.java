package com.seltanex.controlcenter;

import com.seltanex.formats.LineEffects;
import com.seltanex.gui.LineEffectsEditor;
import com.seltanex.gui.TR;
import com.seltanex.util.LineEffectsRequester;
import com.seltanex.util.MediaFetcher;

import java.awt.Frame;

import javax.swing.JOptionPane;

/**
 * Edits the per-line effects (flashing, arrows, chevrons) of a page; the requester gets the new
 * effects on OK and null on Cancel.
 */
public class LineEffectsDialog
{
	private final Frame parent;
	/**
	 * One editor serves every call; initialize resets it each time.
	 */
	private final LineEffectsEditor editor;

	public LineEffectsDialog(Frame parent, MediaFetcher mediaFetcher)
	{
		this.parent = parent;
		editor = new LineEffectsEditor(mediaFetcher);
	}

	public void editLineEffects(LineEffects lineEffects, LineEffectsRequester requester)
	{
		editor.initialize(lineEffects);
		// The editor asks for 2000x2000 pixels; the dialog shows its lines at their own size.
		editor.setPreferredSize(editor.getMinimumSize());
		boolean ok = JOptionPane.showConfirmDialog(parent, editor, TR.get("Line Effects"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
		// The requester is always called, with null on Cancel.
		requester.handleLineEffects(ok ? editor.getLineEffects() : null);
	}
}
