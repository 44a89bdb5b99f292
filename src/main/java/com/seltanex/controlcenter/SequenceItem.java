package com.seltanex.controlcenter;

import com.seltanex.formats.Annotation;
import com.seltanex.formats.LineEffects;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.util.ComboBoxDataString;
import com.seltanex.util.MediaFetcher;

import javax.swing.JComponent;

/**
 * One page of a sequence being composed: what it shows on its panel, how long, and the
 * transition into it.
 */
public abstract class SequenceItem
{
	public final MediaFetcher mediaFetcher;
	public int displayTime;
	public ComboBoxDataString transition;
	public Annotation[] annotations;
	public final BufferJPanel panel;
	public final DisplayFontManager fontManager;
	/**
	 * A page starts with no line effects.
	 */
	public LineEffects lineEffects = LineEffects.NO_LINE_EFFECTS;

	public SequenceItem(MediaFetcher mediaFetcher, int displayTime, ComboBoxDataString transition, Annotation[] annotations, BoardDisplayPanel panel, DisplayFontManager fontManager)
	{
		this.mediaFetcher = mediaFetcher;
		this.displayTime = displayTime;
		this.transition = transition;
		this.annotations = annotations;
		// panel must be a BufferJPanel; any other BoardDisplayPanel throws ClassCastException
		// here.
		this.panel = (BufferJPanel) panel;
		this.fontManager = fontManager;
	}

	/**
	 * The font of the page's panel has changed.
	 */
	public void changedFont()
	{
	}

	/**
	 * Called when the page becomes the selected one.
	 */
	public abstract void selectItem();

	/**
	 * Takes text for the page; false when the page cannot show it.
	 */
	public abstract boolean handleText(String text);

	/**
	 * Opens the page's own editor; false when it has none.
	 */
	public boolean edit(JComponent owningParent)
	{
		return false;
	}

	/**
	 * The page as a part of the sequence being built.
	 */
	public abstract Sequence toSequenceComponent();
}
