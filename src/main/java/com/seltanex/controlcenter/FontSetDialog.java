package com.seltanex.controlcenter;

import com.seltanex.gui.TR;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Chooses the font set local messages are made with.
 */
public class FontSetDialog
{
	private static final String[] FONT_SETS = {"US Road Safety", "3 Line US Road Safety", "International Road Safety", "French Canadian MTO", "Agility Nimble"};

	private final JFrame parent;

	public FontSetDialog(JFrame parent)
	{
		this.parent = parent;
	}

	/**
	 * The font set chosen, or null when canceled or unchanged.
	 */
	public String getFontSet(String current)
	{
		// The stored name "International" is shown as its entry in the list.
		Object fs = JOptionPane.showInputDialog(parent, TR.get("Font set for local messages:"), TR.get("Choose Local Font-Set"), JOptionPane.QUESTION_MESSAGE, null, FONT_SETS, "International".equals(current) ? FONT_SETS[2] : current);
		// Unchanged gives null, as Cancel does.
		return fs == null || fs.equals(current) ? null : fs.toString();
	}
}
