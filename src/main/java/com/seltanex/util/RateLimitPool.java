/*
 * Acts as a token bucket kept in nanoseconds: one try costs rate, elapsed time refills the pool,
 * and the pool is capped at maxTries tries.
 */
package com.seltanex.util;

public class RateLimitPool
{
	final long rate;
	final int maxTries;
	final long minTimeBetweenTries;
	/**
	 * The pool may go negative, which acts as a debt that must be waited out before another try is
	 * allowed.
	 */
	long pool; // in nanotries
	private long lastAttemptTime;
	public RateLimitPool(int initialTries, long refillRate, int maximumTriesInPool, long minTimeBetweenTries)
	{
		pool = initialTries * refillRate * 1000000;
		maxTries = maximumTriesInPool;
		rate = refillRate*1000000; // convert millis to nanos
		this.minTimeBetweenTries = minTimeBetweenTries*1000000;
		lastAttemptTime = System.nanoTime();
	}

	public synchronized boolean consumeAttempt()
	{
		long elapsed_time = (System.nanoTime() - lastAttemptTime);

		// For example, with a rate of 1 s and a pool of 0, an attempt 0.5 s later leaves the pool
		// at -0.5 s, and the next attempt then needs another 0.5 s to pass.
		if (elapsed_time + pool < 0 || elapsed_time < minTimeBetweenTries) return false;

		lastAttemptTime = System.nanoTime();
		pool = Math.min(pool + elapsed_time - rate, maxTries * rate);
		return true;
	}

	public synchronized void addTries(double count)
	{
		// Fractional counts are allowed; 0.5 adds half of one refill period.
		pool = Math.min(pool + (long) (count*rate), maxTries*rate);
	}
}
