/*
 * Wraps another schedule as a request to cancel it. When deployed, it passes the wrapped schedule
 * to the scheduler's cancelSchedule, and when written, it emits a cancellation packet that carries
 * it. It reports itself active at any time, never completed, with zero duration, no data range, no
 * sequence and no conflicts with anything.
 */
package com.seltanex.scheduler;

import com.seltanex.protocols.scheduler.SchedulerCancellationPacket;

import java.io.DataOutput;
import java.io.IOException;

public class CancellationSchedule extends Schedule {

    /**
     * The given schedule becomes the embedded one, and getCanceledSchedule, write, deployPayload
     * and embedsSchedule all act on it.
     */
    public CancellationSchedule(Schedule canceledSchedule)
    {
        super(1);
        embededSchedule = canceledSchedule;
    }
    
    @Override
    public void write(DataOutput out, int requestedVersion) throws IOException
    {
        SchedulerCancellationPacket.writePacket(out, requestedVersion, embededSchedule);
    }

    /**
     * Returns the schedule that this schedule cancels.
     */
    public Schedule getCanceledSchedule() { return embededSchedule; }
    
    @Override
    public String getScheduleType()
    {
        return "Cancellation";
    }

    @Override
    public int getDuration()
    {
        return 0;
    }

    @Override
    public boolean isDataDriven()
    {
        return false;
    }

    @Override
    public boolean isDataInRange(int data)
    {
        return false;
    }

    @Override
    public boolean conflicts(Schedule s)
    {
        return false;
    }

    @Override
    protected boolean myConflicts(Schedule s)
    {
        return false;
    }

    @Override
    public boolean conflictsNoPriority(Schedule s)
    {
        return false;
    }

    @Override
    public boolean isActive(long time)
    {
        return true;
    }

    @Override
    public boolean completed(long time)
    {
        return false;
    }

    @Override
    public String getScheduledSequence()
    {
        return "";
    }

    @Override
    public void deployPayload(Scheduler scheduler)
    {
        // The embedded schedule is handed over as it stands, including when it is null.
        scheduler.cancelSchedule(embededSchedule);
    }

    @Override
    public boolean embedsSchedule()
    {
        if (embededSchedule == null)
        {
            return false;
        }
        return true;
    }

    public String toString()
    {
        // Gives "Cancellation of schedule: " followed by the embedded schedule's own text, or
        // "null" when none is embedded.
        return "Cancellation of schedule: " + embededSchedule;
    }


}
