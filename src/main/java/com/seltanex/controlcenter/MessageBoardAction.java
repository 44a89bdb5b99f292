package com.seltanex.controlcenter;

import com.seltanex.gui.TR;
import com.seltanex.net.MessageBoardCommunicator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Something done to each of several units, unit by unit. Each unit moves from units (not started)
 * to processing and then to succeeded or failed, with the reason in errors.
 */
public abstract class MessageBoardAction
{
	public final List<MessageBoardCommunicator> units = new CopyOnWriteArrayList<>();
	public final List<MessageBoardCommunicator> processing = new CopyOnWriteArrayList<>();
	public final List<MessageBoardCommunicator> failed = new CopyOnWriteArrayList<>();
	public final List<MessageBoardCommunicator> succeeded = new CopyOnWriteArrayList<>();
	public final Map<MessageBoardCommunicator, String> errors = new ConcurrentHashMap<>();

	public MessageBoardAction(MessageBoardCommunicator[] comms)
	{
		units.addAll(Arrays.asList(comms));
	}

	/**
	 * Does the action to one unit; null when it worked, otherwise why not.
	 */
	protected abstract String processUnit(MessageBoardCommunicator comm);

	/**
	 * Does the action to the unit unless it was canceled or taken already.
	 */
	void process(MessageBoardCommunicator comm)
	{
		// Taking the unit out of units under the lock means that of two threads given the same
		// unit only one processes it, and a unit that cancel() already failed is skipped.
		synchronized(this)
		{
			if(!units.remove(comm))
				return;
			processing.add(comm);
		}
		String error;
		// processUnit runs outside the lock, so cancel() and the status queries do not wait for a
		// slow unit.
		try
		{
			error = processUnit(comm);
		}
		catch(RuntimeException ex)
		{
			// An unchecked exception counts as a failure, with its text as the reason.
			error = ex.toString();
		}
		// Recorded under the same lock as processingIsDone(), so a unit never looks done before
		// its result is in failed or succeeded.
		synchronized(this)
		{
			if(error != null)
			{
				errors.put(comm, error);
				failed.add(comm);
			}
			else
				succeeded.add(comm);
			processing.remove(comm);
		}
	}

	public synchronized boolean processingIsDone()
	{
		return units.isEmpty() && processing.isEmpty();
	}

	public synchronized boolean success()
	{
		return processingIsDone() && failed.isEmpty();
	}

	public synchronized boolean failure()
	{
		return processingIsDone() && !failed.isEmpty();
	}

	public synchronized int totalUnitCount()
	{
		// Every unit is in exactly one of the four lists. cancel() and readyForRetry() only move
		// units between lists, so the total stays the number given to the constructor.
		return units.size() + processing.size() + failed.size() + succeeded.size();
	}

	/**
	 * Units not started yet fail as canceled; those being processed finish.
	 */
	public synchronized void cancel()
	{
		// Only units not yet started are failed here. Units in processing keep running and end up
		// in succeeded or failed on their own.
		for(MessageBoardCommunicator comm : units)
			errors.put(comm, TR.get("canceled"));
		failed.addAll(units);
		units.clear();
	}

	/**
	 * Puts the failed units back to be done again.
	 */
	public synchronized void readyForRetry()
	{
		units.addAll(failed);
		failed.clear();
		// Only failed units have errors, so clearing them all matches moving every failed unit
		// back.
		errors.clear();
	}
}
