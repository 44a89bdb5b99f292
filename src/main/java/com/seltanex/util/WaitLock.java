package com.seltanex.util;

/**
 * One-shot completion signal: one thread waits until another reports that something finished,
 * and whether it went well.
 */
public class WaitLock
{
	private boolean finished = false;
	private boolean success = false;

	public synchronized void finish()
	{
		finish(true);
	}

	public synchronized void finish(boolean success)
	{
		// A later finish overwrites success, so the last report wins.
		this.success = success;
		finished = true;
		notifyAll();
	}

	public synchronized boolean isFinished()
	{
		return finished;
	}

	public void waitUntilFinished()
	{
		waitUntilFinished(0);
	}

	/** Waits at most timeoutMillis (0: without limit); an interruption ends the wait. */
	public synchronized void waitUntilFinished(long timeoutMillis)
	{
		// The deadline is fixed once, so early wakeups do not stretch the total wait.
		long end = System.currentTimeMillis() + timeoutMillis;
		try
		{
			while (!finished)
			{
				long left = end - System.currentTimeMillis();
				if (timeoutMillis > 0 && left <= 0)
					break;
				// wait(0) waits without limit; a negative timeoutMillis also ends up here and
				// waits without limit.
				wait(timeoutMillis > 0 ? left : 0);
			}
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
		}
	}

	/** Waits up to timeoutMillis; true only if finished with success in that time. */
	public synchronized boolean successful(long timeoutMillis)
	{
		waitUntilFinished(timeoutMillis);
		// After a timeout or an interruption, finished is still false, and the result is false.
		return finished && success;
	}
}
