package com.seltanex.util;

/** A text field the on-screen keyboard can type into. */
public interface TextEditor
{
	public String getText();

	public boolean setText(String text);

	public int getMaxSize();

	public int getCaretPosition();

	public boolean setCaretPosition(int position);

	/** Inserts at the caret. */
	public boolean insertChar(char c);

	/**
	 * Inserts at the given position instead of at the caret.
	 */
	public boolean insertChar(char c, int position);

	/** Deletes the character before the caret. */
	public void deleteChar();

	public boolean deleteChar(int position);
}
