/*
 * Defines a callback that receives the chosen Schedule.
 */
package com.seltanex.util;

import com.seltanex.scheduler.Schedule;

public interface ScheduleRequester
{
	public void handleRequestedSchedule(Schedule requestedSchedule);
}
