/*
 * Defines a callback handed the chosen Sequence, which returns a boolean to the caller.
 */
package com.seltanex.util;

import com.seltanex.formats.Sequence;

public interface SequenceRequester
{
	public boolean handleRequestedSequence(Sequence requestedSequence);
}
