package com.seltanex.scheduler;

import java.util.TreeSet;

/**
 * The sign's choice of what to show: the override sequence if there is one, else the most
 * important active time schedule's sequence, else the default sequence. A newly chosen sequence
 * plays through once before the choice changes again.
 */
public class Scheduler
{
	/**
	 * Sorted by compareTo, so iteration runs from the most important schedule down.
	 */
	private final TreeSet<Schedule> schedules = new TreeSet<Schedule>();
	private String defaultSequence = "", overrideSequence, scheduledSequence;
	private boolean cycleCompleted = true;

	/**
	 * Deploys the schedule; one that shows a sequence is kept.
	 */
	public synchronized void addSchedule(Schedule s) {
		// The payload is deployed even for schedules that are not kept.
		s.deployPayload(this);
		if(!s.getScheduledSequence().isEmpty())
			schedules.add(s);
	}

	public synchronized void cancelSchedule(Schedule s) {
		schedules.remove(s);
	}

	public synchronized boolean unitUsesSchedules() {
		return !schedules.isEmpty();
	}

	public synchronized void setDefaultSequence(String title) {
		defaultSequence = title;
	}

	/**
	 * The title of the sequence that overrides all schedules, or null to follow them.
	 */
	public synchronized void setOverrideSequence(String title) {
		overrideSequence = title;
	}

	public synchronized String getOverrideSequence() {
		return overrideSequence;
	}

	/**
	 * The title of the sequence to show now.
	 */
	public synchronized String getScheduledSequence() {
		if(scheduledSequence == null)
			calculateScheduledSequence();
		return scheduledSequence;
	}

	public synchronized void firstCycleCompleted() {
		cycleCompleted = true;
	}

	public synchronized void calculateScheduledSequence() {
		long now = System.currentTimeMillis() / 1000;
		// Times here are seconds.
		schedules.removeIf(s -> s.completed(now));
		String next = overrideSequence;
		// The first active time schedule in sort order wins; data-driven ones are left out.
		for(Schedule s : schedules)
			if(next == null && !s.isDataDriven() && s.isActive(now))
				next = s.getScheduledSequence();
		if(next == null)
			next = defaultSequence;
		// Keeps the current choice until its cycle completes. Picking the same title again does
		// not restart the cycle.
		if((cycleCompleted || scheduledSequence == null) && !next.equals(scheduledSequence)) {
			scheduledSequence = next;
			cycleCompleted = false;
		}
	}
}
