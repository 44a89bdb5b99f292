/*
 * Backs a text panel in the sequence editor, whose text lives in a BoardEditJPanel and is copied
 * into text when a Sequence is built. changedFont keeps the per-line effects sized to the panel's
 * current line count. toSequenceComponent chooses a dynamic, static, interpolated or line-counted
 * string form by checking, in that order, for tags, underscore placeholders, a font and line
 * effects.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.Annotation;
import com.seltanex.formats.DynamicString;
import com.seltanex.formats.LineEffects;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.Sfm2String;
import com.seltanex.formats.SfmString;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.BoardEditJPanel;
import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.util.ComboBoxDataString;
import com.seltanex.util.MediaFetcher;

/** SequenceItemText represents a "Text Panel" in the Sequence Editor. */
public class SequenceItemText extends SequenceItem {

	public String text;
	
	private final DisplayBuffer buffer;
	
	public SequenceItemText(MediaFetcher mediaFetcher, int displayTime, ComboBoxDataString transition, Annotation[] annotations, BoardDisplayPanel panel, DisplayFontManager fontManager, String text) {
		super(mediaFetcher, displayTime, transition, annotations, panel, fontManager);
		this.text = text;
		this.buffer = new DisplayBuffer(panel, fontManager);
	}

	@Override
	public void changedFont() {
		// The panel given to the constructor must be a BoardEditJPanel, as getHumanReadableText
		// and toSequenceComponent also cast it.
		BoardEditJPanel p = (BoardEditJPanel)panel;
		// Without a display font there are no lines to carry effects.
		if (p.getDisplayFont() == null) {
			lineEffects = LineEffects.NO_LINE_EFFECTS;
		} else {
			final int new_line_count = p.getLineCount();
			if (new_line_count != super.lineEffects.lineCount) {
				final int stop_count = Math.max(0, Math.min(new_line_count, super.lineEffects.lineCount));
				boolean[] flashing = new boolean[new_line_count];
				int[] graphics = new int[new_line_count];
				int i;
				for (i = 0; i < stop_count; ++i) {
					flashing[i] = super.lineEffects.flashing[i];
					graphics[i] = super.lineEffects.graphics[i];
				}
				for (i = stop_count; i < new_line_count; ++i) {
					flashing[i] = false;
					graphics[i] = -1;
				}
				super.lineEffects = new LineEffects(flashing, graphics);
			}
		}
	}

	@Override
	public void selectItem() {
		panel.selectPanel(true);
	}

	@Override
	public boolean handleText(String newText) {
		// text changes only when the draw call reports true, so a rejected draw keeps the old text
		// and returns false.
		if (newText != null && buffer.drawAutomaticText(newText)) {
			text = newText;
			return true;
		}
		return false;
	}
	
	public String getHumanReadableText() {
		return ((BoardEditJPanel)panel).getHumanReadableText();
	}
	
	@Override
	public Sequence toSequenceComponent() {
		final BoardEditJPanel p = (BoardEditJPanel)panel;
		// Refresh text from the panel first, since the editor may have changed it after the last
		// handleText.
		text = p.getText();
		int i; // used for the placeholder replacement below
		if (DynamicString.TAG_PATTERN.matcher(text).find()) {
			return new Message(new DynamicString(text), "", displayTime);
		// A run of three or two underscores is a placeholder that gets replaced by a Radar tag.
		} else if ((i = text.indexOf("___")) >= 0) {
			StringBuffer b = new StringBuffer(text.length() + 7);
			b.append(text.substring(0, i));
			b.append("<");
			b.append("Radar");
			b.append(">");
			b.append(text.substring(i+3));
			return new Message(new DynamicString(b.toString()), "", displayTime);
		} else if ((i = text.indexOf("__")) >= 0) {
			StringBuffer b = new StringBuffer(text.length() + 7);
			b.append(text.substring(0, i));
			b.append("<");
			b.append("Radar");
			b.append(">");
			b.append(text.substring(i+2));
			return new Message(new DynamicString(b.toString()), "", displayTime);
		} else if (p.getDisplayFont() == null) {
			return new Message(new StaticString(text), "", displayTime);
		} else if (super.lineEffects != LineEffects.NO_LINE_EFFECTS && super.lineEffects.usesEffects()) {
			return new Message(Sfm2String.interpolate(text, super.lineEffects), "", displayTime);
		} else {
			return new Message(new SfmString(p.getLineCount(), text), "", displayTime);
		}
	}
}
