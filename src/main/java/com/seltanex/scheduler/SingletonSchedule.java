/*
 * Holds one span of seconds with an optional open end (an end below 0) and answers the scheduler's
 * questions about it: whether a time falls inside, whether the span is over, how long it lasts and
 * whether it overlaps another single span. setDates changes fields that equals, hashCode and
 * compareTo read.
 */
package com.seltanex.scheduler;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;
import java.util.Objects;

/**
 * Shows a sequence once, from a start to an end date (inclusive); an end below 0 never comes.
 * Written as scheduler packet 0 (u8 0, u8 priority, long start, long end, UTF title) or, without
 * an end, packet 1 (u8 1, u8 priority, long start, UTF title).
 */
public class SingletonSchedule extends Schedule
{
	private long startDate, endDate;
	private final String sequenceTitle;

	public SingletonSchedule(int priority, long startDate, long endDate, String sequenceTitle) {
		super(priority);
		this.startDate = startDate;
		this.endDate = endDate;
		this.sequenceTitle = sequenceTitle;
	}

	public long getStartDate() {return startDate;}
	public long getEndDate() {return endDate;}

	public void setDates(long startDate, long endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
	}

	@Override
	public void write(DataOutput out, int requestedVersion) throws IOException {
		// Type 1 marks the open-ended packet, which leaves out the end long.
		out.writeByte(endDate < 0 ? 1 : 0);
		out.writeByte(priority);
		out.writeLong(startDate);
		if(endDate >= 0)
			out.writeLong(endDate);
		out.writeUTF(sequenceTitle);
	}

	@Override
	public String getScheduleType() {return "One Time";}
	/**
	 * The span is inclusive, so start 100 and end 109 give 10 seconds; an open end, or a span
	 * longer than an int holds, gives Integer.MAX_VALUE.
	 */
	@Override
	public int getDuration() {return endDate < 0 ? Integer.MAX_VALUE : (int)Math.min(Integer.MAX_VALUE, endDate - startDate + 1);}

	@Override
	protected boolean myConflicts(Schedule s) {
		if(!(s instanceof SingletonSchedule))
			return false;
		SingletonSchedule o = (SingletonSchedule)s;
		// Closed spans overlap when each starts no later than the other ends; an open end always
		// passes its side of the test.
		return (endDate < 0 || o.startDate <= endDate) && (o.endDate < 0 || startDate <= o.endDate);
	}

	@Override
	public boolean isActive(long time) {
		return startDate <= time && (endDate < 0 || time <= endDate);
	}

	@Override
	public boolean completed(long time) {
		// Open-ended schedules never complete, so the scheduler's removeIf keeps them.
		return endDate >= 0 && time > endDate;
	}

	@Override
	public String getScheduledSequence() {return sequenceTitle;}
	/**
	 * Sorts after data-driven, periodic and default-order schedules of equal priority.
	 */
	@Override
	protected int order() {return 2;}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof SingletonSchedule))
			return false;
		SingletonSchedule s = (SingletonSchedule)o;
		return priority == s.priority && startDate == s.startDate && endDate == s.endDate && sequenceTitle.equals(s.sequenceTitle);
	}

	@Override
	public int hashCode() {
		return Objects.hash(priority, startDate, endDate, sequenceTitle);
	}

	@Override
	public String toString() {
		return "\"" + sequenceTitle + "\" from " + new Date(1000 * startDate) + (endDate < 0 ? " on" : " to " + new Date(1000 * endDate));
	}
}
