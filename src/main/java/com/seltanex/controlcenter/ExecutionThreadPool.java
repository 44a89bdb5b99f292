/*
 * Adds each queued action to every registered list model on the Swing event thread. It then gives
 * the pool of eight daemon threads one task per unit of the action, each calling process with that
 * unit's communicator.
 */
package com.seltanex.controlcenter;

import com.seltanex.net.MessageBoardCommunicator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

/**
 * Runs queued actions, several units at a time, and lists each queued action in every list model
 * added.
 */
public class ExecutionThreadPool
{
	private static final int THREADS = 8;

	private final List<DefaultListModel<Object>> models = new CopyOnWriteArrayList<>();
	private final ExecutorService workers = Executors.newFixedThreadPool(THREADS, r -> {
		Thread t = new Thread(r, "Unit action");
		t.setDaemon(true);
		return t;
	});

	@SuppressWarnings("unchecked")
	public void addListModel(DefaultListModel model)
	{
		models.add(model);
	}

	public void queueAction(MessageBoardAction action)
	{
		SwingUtilities.invokeLater(() -> {
			for(DefaultListModel<Object> m : models)
				m.addElement(action);
		});
		// Units of one action may run in parallel, up to eight tasks at once across all actions.
		for(MessageBoardCommunicator comm : action.units)
			workers.execute(() -> action.process(comm));
	}
}
