package com.seltanex.util;

import com.seltanex.info.Log;

public class ProcessScheduler
{
	private static final String LOG_ID = "PROCESS";

	/**
	 * Min-heap keyed by nextRunTime; every access goes under the lock on this object.
	 */
	private volatile Heap<SchedulerProcess> heap = new Heap<SchedulerProcess>();
	
	/**
	 * Set by recalculateSleep so run() skips one pop and recomputes its wait after the schedule
	 * changes.
	 */
	private volatile boolean recalculate = false;
	
	/**
	 * The process being run by run() outside the lock, and whether it was removed meanwhile.
	 */
	private SchedulerProcess running = null;
	private boolean runningRemoved = false;
	
	public synchronized void addProcess(SchedulerProcess process)
	{
		process.calculateNextTime(System.currentTimeMillis());
		heap.insert(process);
		recalculateSleep();
	}
	
	/**
	 * Removing the process that is running stops it from being requeued. Removing a process that
	 * is neither queued nor running only prints a message; the call does not throw.
	 */
	public synchronized void removeProcess(SchedulerProcess sp)
	{
		if (sp == running)
			runningRemoved = true;
		if (sp.inHeap())
		{
			heap.remove(sp);
			recalculateSleep();
		}
		else if (sp != running)
		{
			System.out.println("ProcessScheduler: error! removeProcess called on a process which is not in the heap ("+sp+")"); 
		}
	}
	
	/**
	 * Puts the process back with a fresh next time even if it was not queued.
	 */
	public synchronized void resetProcess(SchedulerProcess sp)
	{
		if (sp.inHeap())
		{
			heap.remove(sp);
		}
		else
		{
			System.out.println("ProcessScheduler: error! resetProcess called on a process which is not in the heap ("+sp+")"); 
		}
		sp.calculateNextTime(System.currentTimeMillis());
		heap.insert(sp);
		recalculateSleep();
	}
		
	/**
	 * Loop that never returns and is meant for a dedicated thread. It pops the earliest process,
	 * runs it outside the lock, requeues it if it repeats and was neither removed nor queued again
	 * meanwhile, then waits until the next due time or until it is notified.
	 */
	public void run()
	{
		long then = System.currentTimeMillis();
		while (true)
		{
			if (!recalculate)
			{
				// process an element
				SchedulerProcess sp;
				 synchronized (this)  // a remove could happen in the middle of this.
				{
					 // A process is popped even if it is not yet due. Timing relies on the wait
					 // below, and a wake-up from recalculateSleep is handled by skipping this
					 // branch.
					 sp = heap.popMinimum();
					 running = sp;
					 runningRemoved = false;
				}
				if (sp != null)
				{
					long st = System.currentTimeMillis();
					try
					{
						// Exceptions are caught so that one failing task cannot stop the scheduler
						// thread.
						sp.target.run();
					}
					catch (Exception ex)
					{
						Log.error(LOG_ID, "Error while running "+sp+":");
						ex.printStackTrace();
					}
					long et = System.currentTimeMillis() - st;
					if (et > 200l)
						Log.info(LOG_ID, sp+" took "+et+"ms to run.");
					synchronized (this)
					{
						if (sp.repeat && !runningRemoved && !sp.inHeap())
						{
							// The next time is counted from when the run finished, so a slow task
							// pushes later runs back.
							sp.calculateNextTime(System.currentTimeMillis());
							heap.insert(sp);
						}
						running = null;
					}
				}
			}
			else
			{
				// the schedule changed; recompute the sleep time
				recalculate = false;
			}
			
			// do we need to sleeep?
			long now = System.currentTimeMillis();
			if (now < then)
			{
				timeMovedBackwards();
			}
			then = now;
			SchedulerProcess sp;
			synchronized (this)
			{
				sp = heap.getMinimum();
			}
			if (sp != null)
			{
				long next = sp.nextRunTime;
				// A wait of 10 ms or less is skipped, and the process runs on the next pass.
				if (next > now+10)
				{
					sleeep(next - now);
				}
			}
			else
			{
				// no processes?  
				sleeep(60000);
			}
		}
	}

	private synchronized void recalculateSleep()
	{
		recalculate = true;
		notify();
	}
	
	private void timeMovedBackwards()
	{
		Log.warn(LOG_ID, "ProcessScheduler.timeMovedBackwards: !");
	}

	/**
	 * Casting to int can overflow for waits longer than about 24 days. A zero value would make
	 * wait block until notified.
	 */
	private synchronized void sleeep(long ms)
	{
		try
		{
			wait((int)ms);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	private synchronized void sleeep(int ms)
	{
		try
		{
			wait(ms);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
