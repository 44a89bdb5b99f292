package com.seltanex.gui;

import com.seltanex.formats.DynamicString;
import com.seltanex.formats.SfmString;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.util.TextEditor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A board preview the text of a page is typed into. Without a font the text is laid out
 * automatically; with one it is SFM text in that font, one board line per text line.
 */
public class BoardEditJPanel extends BufferJPanel implements TextEditor
{
	private static final long serialVersionUID = 1L;

	private final DisplayBuffer displayBuffer;
	private DisplayFont font;
	private String text = "";
	/**
	 * Kept between 0 and text.length(); setCaretPosition rejects anything outside that.
	 */
	private int caret;

	public BoardEditJPanel(int width, int height, DisplayFontManager fontManager)
	{
		super(width, height);
		displayBuffer = new DisplayBuffer(this, fontManager);
		setFocusable(true);
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent ev)
			{
				requestFocusInWindow();
			}
		});
		addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent ev)
			{
				switch(ev.getKeyCode())
				{
					case KeyEvent.VK_LEFT: setCaretPosition(caret - 1); break;
					case KeyEvent.VK_RIGHT: setCaretPosition(caret + 1); break;
					case KeyEvent.VK_BACK_SPACE: deleteChar(); break;
					case KeyEvent.VK_DELETE: deleteChar(caret); break;
					// Enter has no printable key character, so it is handled here rather than in
					// keyTyped.
					case KeyEvent.VK_ENTER: insertChar('\n'); break;
				}
			}

			@Override
			public void keyTyped(KeyEvent ev)
			{
				char c = ev.getKeyChar();
				// Only printable characters are inserted; control characters and DEL (127) are
				// dropped.
				if(c >= ' ' && c != KeyEvent.CHAR_UNDEFINED && c != 127)
					insertChar(c);
			}
		});
	}

	/**
	 * The font of every line, or null for automatic layout.
	 */
	public DisplayFont getDisplayFont()
	{
		return font;
	}

	public void setDisplayFont(DisplayFont font)
	{
		this.font = font;
		redraw();
	}

	/**
	 * How many lines of the font fit on the board; 0 without a font.
	 */
	public int getLineCount()
	{
		return font == null ? 0 : SfmString.calculateLineCount(boardHeight(), font);
	}

	/**
	 * The page's text: with a font, SFM text that starts with the font's designator and ends
	 * every line, the last one too, with a newline.
	 */
	@Override
	public String getText()
	{
		// Text "AB" becomes the designator, then "AB\n". Text already ending in "\n" gets no
		// second newline.
		return font == null ? text : SfmString.calculateFontDesignator(font) + text + (text.endsWith("\n") ? "" : "\n");
	}

	/**
	 * Sets the text without a font designator.
	 */
	@Override
	public boolean setText(String t)
	{
		text = t;
		// The caret goes to the end so typing continues after the new text.
		caret = t.length();
		redraw();
		return true;
	}

	/**
	 * Takes the font named by the SFM text's designator and the text after it.
	 */
	public void setSfmText(String sfm, DisplayFontManager fontManager)
	{
		SfmString s = new SfmString(0, sfm);
		font = fontManager.getFont(s.getFirstFont());
		setText(s.getBody());
	}

	/**
	 * Draws the text as it will be shown: a data source's tag as the source's text.
	 */
	private void redraw()
	{
		// Data source tags are drawn as their readable text, but the stored text keeps the tags.
		String shown = new DynamicString(text).getPrettyText();
		if(font == null)
			displayBuffer.drawAutomaticText(shown);
		else
		{
			// Unlike automatic text, formatted text stays in the buffer until it is drawn.
			displayBuffer.drawFormattedText(getLineCount(), SfmString.calculateFontDesignator(font) + shown);
			displayBuffer.drawBuffer();
		}
		repaint();
	}

	@Override
	public int getMaxSize()
	{
		// insertChar refuses any character once the text reaches this length.
		return 1024;
	}

	@Override
	public int getCaretPosition()
	{
		return caret;
	}

	@Override
	public boolean setCaretPosition(int position)
	{
		if(position < 0 || position > text.length())
			return false;
		caret = position;
		return true;
	}

	@Override
	public boolean insertChar(char c)
	{
		// The inner call does not move the caret when inserting at it, so the caret is advanced
		// here. If the insert fails, the caret stays put.
		return insertChar(c, caret) && setCaretPosition(caret + 1);
	}

	@Override
	public boolean insertChar(char c, int position)
	{
		if(text.length() >= getMaxSize() || position < 0 || position > text.length())
			return false;
		text = text.substring(0, position) + c + text.substring(position);
		// Keeps the caret after the same character it followed before the insert.
		if(position < caret)
			caret++;
		redraw();
		return true;
	}

	@Override
	public void deleteChar()
	{
		// Backspace removes the character before the caret; at position 0 it does nothing, because
		// -1 is rejected.
		deleteChar(caret - 1);
	}

	@Override
	public boolean deleteChar(int position)
	{
		if(position < 0 || position >= text.length())
			return false;
		text = text.substring(0, position) + text.substring(position + 1);
		// Deleting before the caret pulls it back. Deleting at the caret (the Delete key) leaves
		// it where it is.
		if(position < caret)
			caret--;
		redraw();
		return true;
	}
}
