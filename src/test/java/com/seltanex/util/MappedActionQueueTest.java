/*
 * Checks that MappedActionQueue runs only the actions queued under the given key, in queue order,
 * and that a run empties that key's queue unless the queue was built with false.
 */
package com.seltanex.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MappedActionQueueTest {
	private static Runnable record(final List<String> ran, final String name) {
		return new Runnable() {
			public void run() { ran.add(name); }
		};
	}

	@Test
	public void queuedActionsRunForTheirKeyOnly() {
		List<String> ran = new ArrayList<String>();
		MappedActionQueue<Object> q = new MappedActionQueue<Object>();
		q.queueAction("Power Saving Mode", record(ran, "first"));
		q.queueAction("Power Saving Mode", record(ran, "second"));
		q.queueAction("Scrolling Enabled", record(ran, "other"));
		Runnable dropped = record(ran, "dropped");
		q.queueAction("Power Saving Mode", dropped);
		// deQueue removes just this action, so only first and second run.
		q.deQueue("Power Saving Mode", dropped);

		q.runQueue("Power Saving Mode");
		// The second run adds nothing because the first run emptied the queue; the Scrolling
		// Enabled action never runs.
		q.runQueue("Power Saving Mode");
		assertEquals(List.of("first", "second"), ran);
	}

	@Test
	public void perpetualQueueKeepsItsActions() {
		List<String> ran = new ArrayList<String>();
		MappedActionQueue<Object> q = new MappedActionQueue<Object>(false);
		q.queueAction("Flashing Beacons", record(ran, "update"));
		q.runQueue("Flashing Beacons");
		q.runQueue("Flashing Beacons");
		assertEquals(List.of("update", "update"), ran);
	}
}
