package com.seltanex.render;

/**
 * MULTI text runs past the edge of the board; position is the offset of the first character
 * that does not fit.
 */
public class TextDoesntFitException extends Exception
{
	/**
	 * The offset as passed in; the message shows it too.
	 */
	public final int position;

	public TextDoesntFitException(int position) {
		super("Text does not fit from character " + position);
		this.position = position;
	}
}
