/*
 * Holds a sequence-editor item whose text may contain angle-bracket tags, and previews it on its
 * own DisplayBuffer. toSequenceComponent saves the raw text, while displayText (the text with each
 * tag's contents removed) is what gets drawn, and both are rebuilt together. Editing is
 * asynchronous: edit asks the media fetcher for a string, and EditHandler applies it later.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.Annotation;
import com.seltanex.formats.DynamicString;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.util.ComboBoxDataString;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.TextRequester;

import javax.swing.JComponent;

public class SequenceItemDynamicText extends SequenceItem {

	public String text;
	private String displayText;
	
	private final DisplayBuffer buffer;
	
	private DataSourcesListModel dataSourcesListModel;
	
	public SequenceItemDynamicText(MediaFetcher mediaFetcher, int displayTime, ComboBoxDataString transition, Annotation[] annotations, BoardDisplayPanel panel, DisplayFontManager fontManager, String text) {
		super(mediaFetcher, displayTime, transition, annotations, panel, fontManager);
		this.text = text;
		this.displayText = transmogrify(text);
		this.buffer = new DisplayBuffer(panel, fontManager);
		buffer.drawAutomaticText(displayText);
	}

	@Override
	public void selectItem() {
		buffer.drawAutomaticText(displayText);
	}

	@Override
	public boolean handleText(String newText) {
		// Typed text is accepted but ignored; changes arrive only through edit.
		return true;
	}
	
	@Override
	public boolean edit(JComponent container) {
		mediaFetcher.getDynamicString("", new EditHandler(container), text);
		return true;
	}
	
	class EditHandler implements TextRequester {
		
		JComponent container;
		
		public EditHandler(JComponent container) {
			this.container = container;
		}
		
		@Override public void handleText(String newText) {
			// A null reply leaves the text, the preview and the container unchanged.
			if (newText != null) {
				text = newText;
				displayText = transmogrify(newText);
				buffer.drawAutomaticText(displayText);
				container.repaint();
			}
		}
	}
	
	@Override
	public Sequence toSequenceComponent() {
		// Any tag match makes the whole text dynamic; otherwise it is stored as static text.
		if (DynamicString.TAG_PATTERN.matcher(text).find()) {
			return new Message(new DynamicString(text), "", displayTime);
		} else {
			return new Message(new StaticString(text), "", displayTime);
		}
	}
	
	/**
	 * Drops everything between each '<' and the next '>', keeping both brackets: "A<foo>B" becomes
	 * "A<>B". A '<' with no later '>' keeps the rest as it is, so "A<x" stays "A<x".
	 */
	private String transmogrify(String original) {
		if (original == null) return null;
		StringBuffer b = new StringBuffer();
		final int stop = original.length();
		int here = 0;
		int there = 0;
		while (here < stop) {
			there = original.indexOf('<', here);
			if (there != -1) {
				b.append(original.substring(here, there+1));
				here = there + 1;
				there = original.indexOf('>', here);
				if (there != -1) {
					// Resume at the '>' itself so the next pass copies it along with the text
					// after it.
					here = there;
				} else {
					b.append(original.substring(here));
					here = stop;
				}
			} else {
				b.append(original.substring(here));
				here = stop;
			}
		}
		return b.toString();
	}
}
