package com.seltanex.util;

import javax.swing.JComponent;

/** A screen of the sign's touch console. */
public interface ControlPane
{
	/**
	 * The Swing component the console puts on screen for this pane.
	 */
	public JComponent getJComponent();

	/** Called when the pane comes on screen; forward is false when going back to it. */
	public void showPane(boolean forward);

	public void hidePane();

	/** Re-reads the pane's texts after the interface language changed. */
	public boolean switchTextLanguage();

	public void dispose();
}
