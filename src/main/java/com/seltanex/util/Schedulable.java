/*
 * Supplies an absolute next run time that SchedulerProcess uses in place of a fixed period.
 */
package com.seltanex.util;

public interface Schedulable
{
	public long nextRunTime();
}
