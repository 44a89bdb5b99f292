package com.seltanex.cc3000;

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

@SuppressWarnings("serial")
public class SequenceItemText extends SequenceItem {

	public String text; // The semi-formatted text displayed by this item.
	private DisplayBuffer buffer;

	public SequenceItemText(MediaFetcher mediaFetcher, int displayTime, ComboBoxDataString transition, Annotation[] annotations,
			BoardDisplayPanel displayPanel,
			DisplayFontManager fontManager,
			String text) {
		super(mediaFetcher,displayTime, transition, annotations, displayPanel, fontManager);

		this.text=text;
		buffer = new DisplayBuffer(displayPanel,fontManager);
	}


	public void changedFont() {
		BoardEditJPanel boardEditPanel = (BoardEditJPanel) panel;
		if(boardEditPanel.getDisplayFont() == null) {
			// If there is no font to display, line effects shouldn't even show up.  This should make things work better
			// when moving from a font to a png board.
			lineEffects = LineEffects.NO_LINE_EFFECTS;
		} else {
			int new_line_count = boardEditPanel.getLineCount();
			if(new_line_count != lineEffects.lineCount) {
				// Only lines present in both the old and new counts keep their effects. Going from
				// 3 to 5 lines copies lines 0 to 2, and lines 3 and 4 get no flashing and graphic
				// -1.
				int stop_count = Math.max(0, Math.min(new_line_count, lineEffects.lineCount));
				boolean[] flashing = new boolean[new_line_count];
				int[] graphics = new int[new_line_count];  
				for(int i=0;i <stop_count;i++) {
					flashing[i] = lineEffects.flashing[i];
					graphics[i] = lineEffects.graphics[i];
				}
				for(int i=stop_count;i<new_line_count;i++) {
					flashing[i] = false;
					graphics[i] = -1;
				}
				lineEffects = new LineEffects(flashing, graphics);
			}
		}
	}

	public void selectItem() {
		panel.selectPanel(true);
	}


	public boolean handleText(String newString) {
		// Only keep the new text if the buffer could draw it.
		if(newString==null || !buffer.drawAutomaticText(newString)) return false;
		this.text=newString;
		return true;
	}

	public String getHumanReadableText(){
		return ((BoardEditJPanel)panel).getHumanReadableText();
	}

	public Sequence toSequenceComponent() {
		BoardEditJPanel editPanel = (BoardEditJPanel)panel;
		// The panel's current text replaces whatever handleText stored, so the result always
		// follows the editor.
		text = editPanel.getText();

		// Check to see if we have any tagged content. If so, we must encode it as
		// a DynamicString object (the server will parse and interpolate it).
		if (DynamicString.TAG_PATTERN.matcher(text).find()) {
			return new Message(new DynamicString(text), "", displayTime);
		}

		// The triple underscore is tested before the double one because "___" also contains "__".
		// Checking "__" first would leave a stray underscore. Only the first occurrence is
		// replaced, so "SPEED ___ MPH" becomes "SPEED <Radar> MPH".
		int i=-1;
		if ((i=text.indexOf("___"))>=0) {
			StringBuffer b=new StringBuffer(text.length()+7);
			b.append(text.substring(0,i));
			b.append('<');
			b.append("Radar");
			b.append('>');
			b.append(text.substring(i+3));
			return new Message(new DynamicString(b.toString()),"",displayTime);
		}
		if ((i=text.indexOf("__"))>=0) {
			StringBuffer b=new StringBuffer(text.length()+7);
			b.append(text.substring(0,i));
			b.append('<');
			b.append("Radar");
			b.append('>');
			b.append(text.substring(i+2));
			return new Message(new DynamicString(b.toString()),"",displayTime);
		}
		// Without a font, line effects are ignored and the text goes out unchanged.
		if(editPanel.getDisplayFont()==null) {
			return new Message(new StaticString(text), "", displayTime);
		}
		// Sfm2String is used only when some line actually has effects; otherwise plain SfmString
		// keeps the panel's line count.
		if(lineEffects != LineEffects.NO_LINE_EFFECTS && lineEffects.usesEffects()) {
			return new Message(Sfm2String.interpolate(text, lineEffects),
			                   "",
			                   displayTime);
		}
		return new Message(new SfmString(editPanel.getLineCount(),text), "",displayTime);
	}
}
