/*
 * Checks that WaitLock.successful waits up to its timeout and reports the value passed to finish,
 * or false if the wait times out.
 */
package com.seltanex.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WaitLockTest {
	private static WaitLock finishLater(boolean success) {
		WaitLock lock = new WaitLock();
		new Thread(() -> {
			Utilities.sleep(50);
			lock.finish(success);
		}).start();
		return lock;
	}

	@Test
	public void successfulReportsHowAndWhetherItFinishedInTime() {
		assertTrue(finishLater(true).successful(5000));
		assertFalse(finishLater(false).successful(5000));

		WaitLock never = new WaitLock();
		long start = System.currentTimeMillis();
		assertFalse(never.successful(100));
		// A wait that times out still lasts the full 100 ms.
		assertTrue(System.currentTimeMillis() - start >= 100);
		assertFalse(never.isFinished());
		never.finish();
		// After a plain finish, even a zero timeout reports success.
		assertTrue(never.successful(0));
	}
}
