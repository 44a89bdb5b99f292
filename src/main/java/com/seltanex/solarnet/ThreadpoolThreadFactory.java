package com.seltanex.solarnet;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names a pool's threads "<pool>-<n>" and makes them daemons, so idle pools do not keep the
 * program alive.
 */
public class ThreadpoolThreadFactory implements ThreadFactory {
	private final String poolName;
	private final AtomicInteger count = new AtomicInteger();

	public ThreadpoolThreadFactory(String poolName) {
		this.poolName = poolName;
	}

	@Override
	public Thread newThread(Runnable r) {
		// The counter is atomic because a pool may create threads concurrently. Numbering starts
		// at 1, e.g. "pool-1".
		Thread t = new Thread(r, poolName + "-" + count.incrementAndGet());
		t.setDaemon(true);
		return t;
	}
}
