package com.seltanex.util;

/**
 * Callback for a text prompt; callers must check for null, which means the user cancelled.
 */
public interface TextRequester
{
	/** Receives the text entered, or null if the user cancelled. */
	public void handleText(String text);
}
