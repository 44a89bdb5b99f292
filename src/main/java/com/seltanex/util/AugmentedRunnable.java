package com.seltanex.util;

/** An action that is given an argument when it runs (e.g. the reply it waited for). */
public interface AugmentedRunnable<T>
{
	/**
	 * arg is the value the action was waiting for, of type T.
	 */
	public void run(T arg);
}
