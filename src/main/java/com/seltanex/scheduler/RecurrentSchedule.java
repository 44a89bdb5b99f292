package com.seltanex.scheduler;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;
import java.util.Objects;

/**
 * Shows a sequence for a duration every period (both in seconds), from a start date on. Written
 * as scheduler packet 2: u8 2, u8 priority, long start, int period, int duration, UTF title.
 */
public class RecurrentSchedule extends Schedule
{
	/** How many occurrences are tried for a conflict with another periodic schedule. */
	private static final int MAXIMUM_OCCURRENCES = 10000;

	private final long startDate;
	private final int period, duration;
	private final String sequenceTitle;

	public RecurrentSchedule(int priority, long startDate, int period, int duration, String sequenceTitle) {
		super(priority);
		this.startDate = startDate;
		this.period = period;
		this.duration = duration;
		this.sequenceTitle = sequenceTitle;
	}

	@Override
	public void write(DataOutput out, int requestedVersion) throws IOException {
		out.writeByte(2);
		out.writeByte(priority);
		out.writeLong(startDate);
		out.writeInt(period);
		out.writeInt(duration);
		out.writeUTF(sequenceTitle);
	}

	@Override
	public String getScheduleType() {return "Repeating";}
	@Override
	public int getDuration() {return duration;}

	@Override
	public boolean isActive(long time) {
		// period must not be 0. With start 1000, period 3600 and duration 600, it is active from
		// 1000 to 1599, from 4600 to 5199, and so on.
		return time >= startDate && (time - startDate) % period < duration;
	}

	/**
	 * Two schedules overlap exactly when one is active at the start of an occurrence of the
	 * other (or of the single period); this one answers for its own occurrences.
	 */
	@Override
	protected boolean myConflicts(Schedule s) {
		if(s instanceof SingletonSchedule) {
			SingletonSchedule o = (SingletonSchedule)s;
			// The later of the two starts.
			long from = Math.max(startDate, o.getStartDate());
			// Either this schedule is active where the overlap begins, or the single period is
			// active at this schedule's next occurrence after that point. A single period that
			// ends before that point never conflicts.
			return (o.getEndDate() < 0 || from <= o.getEndDate()) && (isActive(from) || o.isActive(startDate + (Math.floorDiv(from - startDate, period) + 1) * period));
		}
		if(s instanceof RecurrentSchedule) {
			RecurrentSchedule o = (RecurrentSchedule)s;
			// The first occurrence of this schedule at or after the other's start, or this start
			// if it is later; adding period - 1 before dividing rounds up.
			long first = startDate + Math.max(0, Math.floorDiv(o.startDate - startDate + period - 1, period)) * period;
			// Only the first MAXIMUM_OCCURRENCES occurrences are tried; an overlap later than that
			// is not reported.
			for(int i = 0; i < MAXIMUM_OCCURRENCES; i++)
				if(o.isActive(first + (long)i * period))
					return true;
		}
		return false;
	}

	@Override
	public String getScheduledSequence() {return sequenceTitle;}
	@Override
	protected int order() {return 0;}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof RecurrentSchedule))
			return false;
		RecurrentSchedule s = (RecurrentSchedule)o;
		return priority == s.priority && startDate == s.startDate && period == s.period && duration == s.duration && sequenceTitle.equals(s.sequenceTitle);
	}

	@Override
	public int hashCode() {
		return Objects.hash(priority, startDate, period, duration, sequenceTitle);
	}

	@Override
	public String toString() {
		// Seconds times 1000, as Date takes milliseconds.
		return "\"" + sequenceTitle + "\" for " + duration + " s every " + period + " s from " + new Date(1000 * startDate);
	}
}
