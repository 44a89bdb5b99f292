/*
 * Makes a board display show a given sequence, one communicator at a time. processUnit registers a
 * Manager listener, uploads the sequence, then waits on a private lock for up to two minutes. The
 * Manager waits for the board to echo the uploaded sequence with an empty library name. It then
 * sets that sequence as the display's default and asks what is playing. A matching nowPlaying
 * report ends the wait with a null result. A librarian error or a failed request ends it with
 * error text. If neither comes, the result is a timed-out message.
 */
package com.seltanex.controlcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;
import com.seltanex.net.MessageBoardCommunicator;

public class SetDisplayingMessageAction extends MessageBoardAction
{
    Sequence message;
    int              displayNumber;
    
    public SetDisplayingMessageAction(int whichDisplay, Sequence msg, MessageBoardCommunicator[] comms)
    {
        super(comms);
        displayNumber = whichDisplay;
        this.message = msg;
    }
    
    public String toString()
    {
        String title = message.getTitle();
        // The "_blank" title gets its own label instead of "Display" plus the title.
        if("_blank".equals(title))
            return TR.get("Blank Sign Panel");
        
        return TR.get("Display")+" "+message.getTitle();
    }
    
    protected String processUnit(MessageBoardCommunicator comm)
    {
        // A fresh lock per call keeps the waits and notifications of different units apart.
        Object lock = new Object();
        Manager manager = new Manager(comm, lock);
        
        // The listener is added before the upload so an echo that arrives quickly is not missed.
        comm.addListener(manager);
        
        try
        {
            comm.putMessage(null, message);
            
            // wait for a return
            synchronized(lock)
            {
                // Checking done while holding the lock avoids waiting for a notification that has
                // already fired.
                if(!manager.done)
                {
                    // The wait is 120000 ms, which is two minutes. An interrupt also ends the
                    // wait, and the result is then "timed out" unless done was already set.
                    try { lock.wait(120000); } catch(InterruptedException ex) { ex.printStackTrace(); }
                } 
            }
            
            // A null error here means the display reported playing the requested sequence.
            if(manager.done)
                return manager.error;
            else
                return TR.get("timed out");
        }
        catch(Exception ex)
        {
            return ex.toString();
        }
        finally
        {
            // The listener is removed on every path, including timeouts and exceptions.
            comm.removeListener(manager);
        }
    }
    
    private class Manager extends MessageBoardManager
    {
        Object lock;
        String error;
        boolean done = false;
        /** The set-default goes out once; an open unit tab makes the board echo the sequence again. */
        boolean sent = false;
        
        public Manager(MessageBoardCommunicator comm, Object lock)
        {
            super(comm, false);
            this.lock = lock;
        }
        
        public void message(String lib, Sequence msg)
        {
            // Only an echo with a null or empty library name that equals the requested sequence
            // triggers the follow-up steps.
            if(!sent && (lib==null || "".equals(lib)) && SetDisplayingMessageAction.this.message.equals(msg))
            {
                sent = true;
                // check that we set the displayed message to the one we want to display
                try
                {
                    // On success, completion is left to the nowPlaying callback. Only an exception
                    // here ends the wait early, carrying its text as the error.
                    communicator.setDefaultMessage(displayNumber, SetDisplayingMessageAction.this.message);
                    communicator.requestCurrentlyDisplayingMessage(displayNumber);
                }
                catch(Exception ex)
                {
                    synchronized(lock)
                    {
                        done = true;
                        error = ex.toString();
                        lock.notifyAll();
                    }
                }
            }
            
        }
        
        /**
         * Any librarian error ends the wait, whatever message ID it carries.
         */
        public void librarianError(int messageID, String text)
        {
            synchronized(lock)
            {
                done = true;
                error = text;
                lock.notifyAll();
            }
        }

        public void nowPlaying(int which, Sequence msg)
        {
            // Reports for other displays or other sequences are ignored, and the wait continues.
            if(displayNumber==which && SetDisplayingMessageAction.this.message.equals(msg))
            {
                synchronized(lock)
                {
                    done = true;
                    error = null;
                    lock.notifyAll();
                }
            }
        }
        
    }
}
