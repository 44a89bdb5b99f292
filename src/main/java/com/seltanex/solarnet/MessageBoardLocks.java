/*
 * Tracks callers waiting for replies from a message board. Each public list holds WaitLock objects
 * for one kind of request, and taggedLocks holds per-key lists that are created on demand. A
 * caller registers with newLock, add or newTaggedLock and then waits; whoever handles the matching
 * reply calls finish. finish finishes every registered lock with the given success flag and
 * empties the list, so the next request starts fresh. Each operation synchronizes on the list it
 * touches, or on the map for tagged locks, so registering and finishing can run on different
 * threads.
 */
package com.seltanex.solarnet;

import com.seltanex.util.WaitLock;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageBoardLocks {
    
    // Locks looked up by a string key
    private final HashMap<String, ArrayList<WaitLock>> taggedLocks = new HashMap<>();
    
    
    public ArrayList<WaitLock> pixelFailureReport = new ArrayList<>();
    public ArrayList<WaitLock> fontList = new ArrayList<>();
    public ArrayList<WaitLock> photocellLimits = new ArrayList<>();
    public ArrayList<WaitLock> photocellReading = new ArrayList<>();
    public ArrayList<WaitLock> batteryHistory = new ArrayList<>();
    public ArrayList<WaitLock> batteryVoltage = new ArrayList<>();
    public ArrayList<WaitLock> temperature = new ArrayList<>();
    public ArrayList<WaitLock> projectedRuntime = new ArrayList<>();
    public ArrayList<WaitLock> operationalStatus = new ArrayList<>();
    public ArrayList<WaitLock> flashingBeacons = new ArrayList<>();
    public ArrayList<WaitLock> fontsDigest = new ArrayList<>();
    public ArrayList<WaitLock> fontsDescription = new ArrayList<>();


	public ArrayList<WaitLock> overrideMessage = new ArrayList<>();
    public ArrayList<WaitLock> currentlyPlaying = new ArrayList<>();
    public ArrayList<WaitLock> defaultMessage = new ArrayList<>();
    public ArrayList<WaitLock> ntcipStatus = new ArrayList<>();
    public ArrayList<WaitLock> libraryListLock = new ArrayList<>();
    public ArrayList<WaitLock> uptime = new ArrayList<>();
    public ArrayList<WaitLock> runtime = new ArrayList<>();
    public ArrayList<WaitLock> lifetimeRuntime = new ArrayList<>();
    public ArrayList<WaitLock> sensorLogs = new ArrayList<>();
    public ArrayList<WaitLock> scheduleList = new ArrayList<>();
    public ArrayList<WaitLock> sourcesList = new ArrayList<>();
    public ArrayList<WaitLock> mbtypeList = new ArrayList<>();
    
    
    // Default Lock Methods

    public void add(ArrayList<WaitLock> lockList, WaitLock lock) {
        synchronized (lockList) {
            lockList.add(lock);
        }
    }
    
    /**
     * Register the lock before the request is sent: a finish that runs before registration does
     * not reach this lock, and it then waits for the next finish on the same list.
     */
    public WaitLock newLock(ArrayList<WaitLock> lockList) {
        WaitLock lock = new WaitLock();
        synchronized (lockList) {
            lockList.add(lock);
        }
        return lock;
    }
    
    /**
     * Finishing an empty list does nothing. lock.finish runs while the list's monitor is held, so
     * add or newLock on the same list blocks until all locks are finished and the list is cleared.
     */
    public void finish(ArrayList<WaitLock> lockList, boolean success) {
        synchronized (lockList) {
            for (WaitLock lock : lockList) {
                lock.finish(success);
            }
            lockList.clear();
        }
    }
    
    /**
     * Behaves as finish(lockList, true).
     */
    public void finish(ArrayList<WaitLock> lockList) {
        synchronized (lockList) {
            for (WaitLock lock : lockList) {
                lock.finish(true);
            }
            lockList.clear();
        }
    }
        
    
    
    
    // Tagged Lock Methods
    
    public void finish(String key) {
        synchronized (taggedLocks) {
            ArrayList<WaitLock> list = taggedLocks.get(key);
            
            // An unknown key is ignored and no list is created for it.
            if (list != null) {
                for (WaitLock lock : list) {
                    lock.finish(true);
                }
                
                list.clear();
            }
        }
    }
    
    
    public void finish(String key, boolean success) {
        synchronized (taggedLocks) {
            ArrayList<WaitLock> list = taggedLocks.get(key);
            
            if (list != null) {
                for (WaitLock lock : list) {
                    lock.finish(success);
                }
                
                list.clear();
            }
        }
    }
    
    
    /**
     * The lookup, creation and add all happen under the map's monitor, so two callers with the
     * same new key share one list.
     */
    public WaitLock newTaggedLock(String key) {
        synchronized (taggedLocks) {
            ArrayList<WaitLock> list = taggedLocks.get(key);
            
            if (list == null) {
                list = new ArrayList<WaitLock>();
                taggedLocks.put(key, list);
            }
            
            WaitLock lock = new WaitLock();
            list.add(lock);
            
            return lock;
        }
    }
    
    /**
     * Is the list of locks not empty?
     * 
     * @param list The list of locks to consider
     * @return true if there are locks waiting
     */
    public boolean isntEmpty(ArrayList<WaitLock> list){
    	// Synchronized like the other operations, so the answer reflects a completed add or
    	// finish.
    	synchronized (list) {
    		return !list.isEmpty();
    	}
    }
}
