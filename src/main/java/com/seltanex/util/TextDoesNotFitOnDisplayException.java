package com.seltanex.util;

/** The text cannot be laid out on the display in any of the fonts it may use. */
public class TextDoesNotFitOnDisplayException extends Exception
{
	public TextDoesNotFitOnDisplayException(String message)
	{
		// This is a checked exception, so callers must handle text that does not fit.
		super(message);
	}
}
