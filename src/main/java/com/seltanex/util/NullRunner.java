package com.seltanex.util;

/**
 * A Runnable that does nothing.
 */
final class NullRunner implements Runnable
{
	/**
	 * Placeholder for a non-null Runnable that must have no effect.
	 */
	public void run() {};
}
