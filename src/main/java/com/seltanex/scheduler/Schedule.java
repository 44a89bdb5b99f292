package com.seltanex.scheduler;

import java.io.DataOutput;
import java.io.IOException;

/**
 * When a sequence (named by its title) is shown. The lower the priority number, the more the
 * schedule matters; schedules sort by priority first. Times are seconds since the epoch.
 */
public abstract class Schedule implements Comparable<Schedule>
{
	protected int priority;
	protected Schedule embededSchedule;

	public Schedule(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}

	/**
	 * Whether both can be active at once with the same priority, so neither would win.
	 */
	public boolean conflicts(Schedule s) {
		// Different priorities never conflict, since the lower number wins.
		return priority == s.priority && conflictsNoPriority(s);
	}

	public boolean conflictsNoPriority(Schedule s) {
		// Both sides are asked because each kind only knows some other kinds.
		return myConflicts(s) || s.myConflicts(this);
	}

	public Schedule getEmbededSchedule() {return embededSchedule;}
	/**
	 * Only data-driven kinds have a source; the others give an empty id and a range of 0 to 0.
	 */
	public String getSourceID() {return "";}
	public int getDataRangeMinimum() {return 0;}
	public int getDataRangeMaximum() {return 0;}

	/**
	 * Writes the scheduler packet of this schedule, type byte first.
	 */
	public abstract void write(DataOutput out, int requestedVersion) throws IOException;
	public abstract String getScheduleType();
	public abstract int getDuration();
	/**
	 * Whether this schedule knows that it overlaps the other; each kind answers for the kinds it
	 * knows.
	 */
	protected abstract boolean myConflicts(Schedule s);
	public abstract boolean isActive(long time);
	public abstract String getScheduledSequence();

	/**
	 * Whether the schedule waits for data rather than for a time.
	 */
	public boolean isDataDriven() {return false;}
	public boolean isDataInRange(int data) {return false;}
	/**
	 * Whether the schedule is over for good at that time.
	 */
	public boolean completed(long time) {return false;}
	/**
	 * What the schedule does to the scheduler when it arrives.
	 */
	public void deployPayload(Scheduler scheduler) {}
	public boolean embedsSchedule() {return embededSchedule != null;}

	/**
	 * Where kinds of equal priority sort: data-driven and periodic schedules first, then
	 * day-based ones and cancellations, then single periods.
	 */
	protected int order() {
		return 1;
	}

	@Override
	public int compareTo(Schedule o) {
		int diff = priority - o.getPriority();
		if(diff != 0)
			return diff;
		// Equal schedules compare 0, so the scheduler's TreeSet can find them for removal.
		if(equals(o))
			return 0;
		diff = order() - o.order();
		if(diff != 0)
			return diff;
		if(getClass() != o.getClass())
			return getClass().getName().compareTo(o.getClass().getName());
		// The last tie-break. The scheduler's TreeSet treats 0 here as the same schedule and keeps
		// only one.
		return toString().compareTo(o.toString());
	}
}
