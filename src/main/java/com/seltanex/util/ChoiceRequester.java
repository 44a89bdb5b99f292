package com.seltanex.util;

/**
 * Receives the user's answer to a two-option question.
 */
public interface ChoiceRequester
{
	/** The user chose the first option. */
	public void chosenOK();

	/** The user chose the second option. */
	public void chosenCancel();
}
