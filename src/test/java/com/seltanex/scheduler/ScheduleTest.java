/*
 * Checks when schedules are active and which pairs conflict, using timestamps in seconds from a
 * fixed START. The conflict cases mix singleton, recurrent and day-based schedules. They show that
 * touching windows do not overlap and that a schedule whose first constructor argument differs
 * does not conflict.
 */
package com.seltanex.scheduler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScheduleTest {
	/**
	 * Both values are in seconds, and so are all times passed to the schedules.
	 */
	private static final long DAY = 86400, START = 1700000000L;

	@Test
	public void recurrentScheduleIsActiveOnlyInsideItsWindow() {
		RecurrentSchedule nightly = new RecurrentSchedule(3, START, (int)DAY, 3600, "NIGHT");
		// The third window opens at START + 2 * DAY and lasts 3600 s, so 1800 s in is active, the
		// end itself is not, and any time before START is not.
		assertTrue(nightly.isActive(START + 2 * DAY + 1800));
		assertFalse(nightly.isActive(START + 2 * DAY + 3600));
		assertFalse(nightly.isActive(START - 10));
	}

	@Test
	public void overlappingSchedulesConflict() {
		SingletonSchedule week = new SingletonSchedule(3, START, START + 7 * DAY, "CLOSED");
		// Opens half a day after START, one hour every day.
		RecurrentSchedule nightly = new RecurrentSchedule(3, START + DAY / 2, (int)DAY, 3600, "NIGHT");
		assertTrue(week.conflicts(new SingletonSchedule(3, START + DAY, START + 9 * DAY, "DETOUR")));
		assertTrue(week.conflicts(nightly));
		// OTHER starts 1800 s into nightly's first hour, so the two overlap even though OTHER
		// lasts 60 s and repeats every two days.
		assertTrue(nightly.conflicts(new RecurrentSchedule(3, START + DAY / 2 + 1800, 2 * (int)DAY, 60, "OTHER")));
		assertFalse(week.conflicts(new SingletonSchedule(3, START + 8 * DAY, START + 9 * DAY, "LATER")));
		// GAP begins exactly when the first nightly hour ends and finishes at START + DAY, before
		// the next window at START + 1.5 days, so there is no shared second.
		assertFalse(nightly.conflicts(new SingletonSchedule(3, START + DAY / 2 + 3600, START + DAY, "GAP")));
		// Same times as week, but the first argument is 4 rather than 3.
		assertFalse(week.conflicts(new SingletonSchedule(4, START, START + DAY, "LOWER")));
	}

	@Test
	public void weeklyScheduleConflictsWithMonthlyOneOnItsWeekday() {
		// The times are 9:00 to 10:00 and 9:30 to 11:00, which share half an hour. The check runs
		// in both directions, since each class must detect the overlap.
		DayBasedRecurrentSchedule mondays = new DayBasedRecurrentSchedule(3, DayBasedRecurrentSchedule.WEEKLY, 0x02, 9, 0, 10, 0, "MONDAYS");
		DayBasedRecurrentSchedule secondMonday = new DayBasedRecurrentSchedule(3, DayBasedRecurrentSchedule.MONTHLY, 1 + 7 * 2, 9, 30, 11, 0, "MEETING");
		assertTrue(mondays.conflicts(secondMonday));
		assertTrue(secondMonday.conflicts(mondays));
	}
}
