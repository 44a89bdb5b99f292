/*
 * Queues actions under string keys and runs them per key or all together. Each key owns a
 * LinkedList holding Runnable or AugmentedRunnable<T> entries. The map lock guards creating and
 * looking up lists, and each list's own lock guards its contents and is held while its actions
 * run. AugmentedRunnable entries receive the argument passed to the run call, or null for the
 * overloads without one. Once created, keys stay until clear, even after their lists empty.
 */
package com.seltanex.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Associates runnable objects with a key string. When the queue for a key is run,
 * its runnables are executed and, unless configured otherwise, cleared.
 * 
 *
 */
public class MappedActionQueue <T>
{
    private final HashMap<String, LinkedList<Object>> map;
    /**
     * True by default; when false, running a key leaves its actions queued so they run again next
     * time.
     */
    private final boolean clearOnRun;
    
    public MappedActionQueue()
    {
        map = new HashMap<>();
        clearOnRun = true;
    }

    /**
     * Passes the initial capacity and load factor to the HashMap.
     */
    public MappedActionQueue(int appCount, float f) {
        map = new HashMap<>(appCount, f);
        clearOnRun = true;
    }

    public MappedActionQueue(boolean clearOnRun)
    {
        this.clearOnRun = clearOnRun;
        map = new HashMap<>();
    }
    
    /**
     * True even when the key's list is empty; areActionsQueued tells whether anything is actually
     * waiting.
     */
    public boolean contains(String message)
    {
        return map.containsKey(message);
    }

    public boolean areActionsQueued(String message)
    {
        List<Object> actions = map.get(message);
        if(actions == null || actions.size() == 0)
        {
            return false;
        }
        
        return true;
    }

    public void queueAction(String operation, Runnable runner)
    {
        enqueue(operation, runner);
    }
    
    public void queueAction(String operation, AugmentedRunnable<T> runner)
    {
        enqueue(operation, runner);
    }
    
    /**
     * The same runner queued twice is stored twice and runs twice.
     */
    private void enqueue(String operation, Object runner)
    {
        // The check and put are done under the map lock, so two threads adding a new key at once
        // share one list.
        LinkedList<Object> operations;
        
        synchronized (map) {
            if(map.containsKey(operation) == false)
            {
                map.put(operation, new LinkedList<Object>());
            }
            
            operations = map.get(operation);
        }
        
        synchronized (operations) 
        {
            operations.add(runner);
        }
    }
    
    public void deQueue(String operation, Runnable runner)
    {
        LinkedList<Object> actions;
        
        synchronized(map)
        {
            actions = map.get(operation);
        }
        
        if(actions != null)
        {
            synchronized (actions) 
            {
                // LinkedList.remove drops only the first equal entry; an unknown key does nothing.
                actions.remove(runner);
            }
        }
    }
    
    public void deQueue(String operation, AugmentedRunnable<T> runner)
    {
        if(map.containsKey(operation))
        {
            LinkedList<Object> actions = map.get(operation);
            
            synchronized (actions) 
            {
                actions.remove(runner);
            }
        }
    }
    
    public void runQueue(String operation)
    {
    	runQueue(operation, null);
    }
    
    public void runQueue(String operation, T arg)
    {
        // An unknown key does nothing.
        if(map.containsKey(operation))
        {
            LinkedList<Object> actions = map.get(operation);
            runQueue(actions, arg);
        }
    }
    
    public void runAll()
    {
        runAll(null);
    }
        
    public void runAll(T arg)
    {
        List<LinkedList<Object>> queues;
        
        synchronized (map) {
            // Copies the lists under the map lock; keys added while actions run are not run in
            // this pass.
            queues = new ArrayList<>(map.values());
        }
        
        for(LinkedList<Object> queue : queues)
        {
            runQueue(queue, arg);
        }
    }
    
    public boolean hasActions(String operation)
    {
        // Same test as contains: a key with an empty list still counts.
        return map.containsKey(operation);
    }

    public boolean hasActions()
    {
        // Reads list sizes without taking any lock.
        for(LinkedList<Object> queue : map.values())
        {
            if(queue.size() > 0)
            {
                return true;
            }
        }
        
        return false;
    }
    
    public Runnable getInvokeableQueueRunner(String operation)
    {
        return getInvokeableQueueRunner(operation, null);
    }
    
    private static final NullRunner NULL_RUNNER  = new NullRunner();
    
    public Runnable getInvokeableQueueRunner(String operation, T arg)
    {
        // The runner keeps the key's list itself, not a snapshot, so actions queued after this
        // call but before the runner runs are included. Unknown keys get the shared NULL_RUNNER
        // instance.
        if(map.containsKey(operation))
        {
            LinkedList<Object> actions = map.get(operation);
            
            return new InvokedLater(arg, actions);
        }
        else
        {
            return NULL_RUNNER;
        }
    }
    
    final class InvokedLater implements Runnable
    {
        T arg;
        LinkedList<Object> queue;
        
        public InvokedLater(T arg, LinkedList<Object> queue)
        {
            this.arg = arg;
            this.queue = queue;
        }

        @Override
        public void run()
        {
            runQueue(queue, arg);
        }
    }
    
    private void runQueue(LinkedList<Object> queue, T arg)
    {
        // While the list lock is held, other threads queuing or dequeuing on this key wait until
        // every action has finished.
        synchronized(queue)
        {
            if(clearOnRun)
            {
                // Draining first empties the list before any action runs. An action that queues
                // onto the same key from this thread lands in the empty list for the next run, not
                // in this loop. If an action throws, the remaining drained actions neither run nor
                // return to the list.
                ArrayList<Object> actions = new ArrayList<Object>();
                
                while(queue.size() > 0)
                {
                    actions.add(queue.removeFirst());
                }
                
                for(Object action : actions)
                {
                    // The two checks are independent, so an object implementing both interfaces
                    // has both run methods called.
                    if(action instanceof Runnable)
                    {
                        ((Runnable)action).run();
                    }
                    
                    if(action instanceof AugmentedRunnable)
                    {
                        @SuppressWarnings("unchecked")
                        AugmentedRunnable<T> r = (AugmentedRunnable<T>) action;
                        
                        r.run(arg);
                    }
                }
            }
            else
            {
                // Iterating a copy lets actions add or remove entries on this list without
                // disturbing the loop; such changes apply from the next run.
                for(Object action : new ArrayList<>(queue))
                {
                    if(action instanceof Runnable)
                    {
                        ((Runnable)action).run();
                    }
                    
                    if(action instanceof AugmentedRunnable)
                    {
                        @SuppressWarnings("unchecked")
                        AugmentedRunnable<T> r = (AugmentedRunnable<T>) action;
                        
                        r.run(arg);
                    }
                }
            }
        }
    }
    
    public void clear() {
    	// Lists already captured by runners from getInvokeableQueueRunner keep their actions.
    	map.clear();
    }
}
