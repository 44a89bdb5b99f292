package com.seltanex.util;

/** A MappedActionQueue keyed by a pair of strings, e.g. a library and an item in it. */
public class DoubleMappedActionQueue<T> extends MappedActionQueue<T>
{
	/** The single key that both methods file a pair under. */
	private static String key(String key1, String key2)
	{
		return key1 + '\0' + key2;
	}

	public void queueAction(String key1, String key2, AugmentedRunnable<T> runner)
	{
		queueAction(key(key1, key2), runner);
	}

	public Runnable getInvokeableQueueRunner(String key1, String key2, T arg)
	{
		return getInvokeableQueueRunner(key(key1, key2), arg);
	}
}
