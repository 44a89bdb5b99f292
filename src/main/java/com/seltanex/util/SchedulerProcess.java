/*
 * Represents a job for ProcessScheduler's heap. The next run time comes either from a fixed
 * period, optionally rounded down to an alignment, or from a Schedulable. Each computation copies
 * nextRunTime into sortValue for the heap. A serial number from a global counter gives every
 * instance a unique identity, which equals uses. That identity also breaks ties in compareTo, so
 * processes due at the same moment run in creation order.
 */
package com.seltanex.util;

public class SchedulerProcess extends HeapElement implements Comparable<SchedulerProcess>
{
	private static int last_serial_number = 0;
	private static Object serial_lock = new Object();
	
	public Runnable target;
	public long nextRunTime;
	public boolean repeat;
	public int priority;
	private int serialNumber;
	
	private final String name;
	private final int period;
	/**
	 * For example, with now=1000, period=250 and alignment=500, the computed 1250 is rounded down
	 * to 1000, so an aligned time can fall at or before now.
	 */
	private final int alignment;
	private final Schedulable schedulableTask;

	public SchedulerProcess(int period, int alignment, Runnable target,String name)
	{
		this.period = period;
		this.alignment = alignment;
		this.repeat= true;
		this.schedulableTask = null;
		this.target= target;
		this.name = name;
		long now = System.currentTimeMillis();
		nextRunTime = now + period;
		if (alignment>0)
		{
			long offset = nextRunTime%alignment;
			nextRunTime = nextRunTime-offset;
		}
		sortValue = nextRunTime;
		
		synchronized (serial_lock)
		{	
			// The lock keeps the static counter unique across threads that construct processes at
			// the same time.
			serialNumber = last_serial_number++;
		}
		
	}
	
	public SchedulerProcess(int period, int alignment, boolean repeat, Runnable target, String name)
	{
		this.period = period;
		this.alignment = alignment;
		this.repeat= repeat;
		this.schedulableTask = null;
		this.target= target;
		this.name = name;
		long now = System.currentTimeMillis();
		nextRunTime = now + period;
		if (alignment>0)
		{
			long offset = nextRunTime%alignment;
			nextRunTime = nextRunTime-offset;
		}
		sortValue = nextRunTime;
		synchronized (serial_lock)
		{	
			serialNumber = last_serial_number++;
		}
	}

	public SchedulerProcess(Schedulable s, Runnable target, String name)
	{
		// Period and alignment are unused in this mode because calculateNextTime asks the
		// Schedulable.
		this.period= -1;
		this.alignment = -1;	
		this.repeat= true;
		this.schedulableTask = s;
		this.target= target;
		this.name = name;
		nextRunTime = schedulableTask.nextRunTime();
		sortValue= nextRunTime;
		synchronized (serial_lock)
		{	
			serialNumber = last_serial_number++;
		}
	}

	public void calculateNextTime(long now)
	{
		if (schedulableTask != null)
		{
			nextRunTime = schedulableTask.nextRunTime();
		}
		else
		{
			nextRunTime = now + period;
			if (alignment>0)
			{
				long offset = nextRunTime%alignment;
				nextRunTime = nextRunTime-offset;
			}
		}
		sortValue = nextRunTime;
	}
	
	public boolean inHeap()
	{
		// heapIndex is -1 while the process is not in the heap.
		return heapIndex != -1;
	}

	public int compareTo(SchedulerProcess s)
	{
		if (serialNumber == s.serialNumber) return 0;
		// times are equal, but we need them in a deterministic order, so we use
		// the serialNumber to track
		long ldiff = nextRunTime - s.nextRunTime;
		if (ldiff != 0)
		{
			// Comparing signs rather than casting the long difference to int avoids overflow for
			// times far apart.
			return ldiff > 0 ? 1 : -1;
		}
		// The tie is broken by serial number, so a process created earlier runs first.
		return serialNumber - s.serialNumber;
	}
	
	public boolean equals(Object o)
	{
		if (o == null||!(o instanceof SchedulerProcess))
			return false;
		
		return serialNumber == ((SchedulerProcess)o).serialNumber;
	}

	public String toString()
	{
		return name;
	}
}
