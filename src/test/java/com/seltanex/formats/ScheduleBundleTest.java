/*
 * Writes a ScheduleBundle holding a one-time schedule and a recurring schedule to bytes, reads the
 * bytes back, and compares the result with the original list. It then changes one byte and expects
 * reading to fail with StreamCorruptedException.
 */
package com.seltanex.formats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.seltanex.scheduler.RecurrentSchedule;
import com.seltanex.scheduler.Schedule;
import com.seltanex.scheduler.SingletonSchedule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StreamCorruptedException;
import java.util.List;

import org.junit.Test;

public class ScheduleBundleTest {
	@Test
	public void bundleKeepsItsSchedulesAndRejectsAChangedByte() throws Exception {
		List<Schedule> schedules = List.of(new SingletonSchedule(3, 1700000000L, 1700600000L, "CLOSED"),
				new RecurrentSchedule(2, 1700003600L, 86400, 3600, "NIGHT WORK"));
		ScheduleBundle bundle = new ScheduleBundle();
		for (Schedule s : schedules)
			bundle.add(s);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bundle.write(out, -1);
		byte[] bytes = out.toByteArray();

		// The round trip must give back equal schedules in the same order.
		assertEquals(schedules, new ScheduleBundle(new ByteArrayInputStream(bytes)).getSchedules());

		// Flips one bit in the fifth byte from the end; reading the bundle must then throw
		// StreamCorruptedException.
		bytes[bytes.length - 5] ^= 0x20;
		try {
			new ScheduleBundle(new ByteArrayInputStream(bytes));
			fail("a changed byte passed the CRC check");
		} catch (StreamCorruptedException expected) {
		}
	}
}
