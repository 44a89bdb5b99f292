package com.seltanex.util;

/** Actions queued until the next runQueue, which runs and clears them. */
public class ActionQueue extends MappedActionQueue<Object>
{
	/**
	 * Every action goes under the single key "", so the one runQueue runs them all.
	 */
	public void queueAction(Runnable action)
	{
		queueAction("", action);
	}

	public void runQueue()
	{
		runQueue("");
	}
}
