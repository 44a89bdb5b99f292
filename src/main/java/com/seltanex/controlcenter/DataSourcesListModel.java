/*
 * Keeps two sorted Swing list models of the sources a source daemon announces: one for event
 * sources, and one shared by text and graphics data sources. The outer object registers as the
 * protocol's packet handler. It routes description and source information packets to the matching
 * SourceListModel, which inserts or replaces the packet in order and fires list events;
 * unavailability packets are removed from both lists. When built with a ConnectionManager it
 * connects itself, retrying until it succeeds, and reconnects the same way after the connection
 * closes. When given a ready SourceProtocol it only registers and asks for notifications.
 */
package com.seltanex.controlcenter;

import com.seltanex.net.ConnectionManager;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.protocols.events.EventsArgumentPacket;
import com.seltanex.protocols.events.EventsDataRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceDescriptionPacket;
import com.seltanex.protocols.events.EventsDataSourceNotificationRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceSubscriptionPacket;
import com.seltanex.protocols.events.EventsDisplayDriverDescriptionPacket;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsEventPacket;
import com.seltanex.protocols.events.EventsEventSourceNotificationRequestPacket;
import com.seltanex.protocols.events.EventsFilterCancellationPacket;
import com.seltanex.protocols.events.EventsFilterPacket;
import com.seltanex.protocols.events.EventsGraphicsDataPacket;
import com.seltanex.protocols.events.EventsGraphicsSourceInformationPacket;
import com.seltanex.protocols.events.EventsInvalidArgumentPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConnectionRequestPacket;
import com.seltanex.protocols.events.EventsSourceUnavailablePacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsSubscriptionSuccessPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.events.SourceProtocol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.AbstractListModel;

/**
 * This class implements a list model of the data sources registered with the
 * source daemon
 */
public class DataSourcesListModel implements EventsPacketHandler {
    /** Proxy object for communication with the source daemon */
    SourceProtocol sourceDaemon;
    
    /** The connection manager through which the daemon was connected */
    ConnectionManager connectionManager;

    /**
     * Event description packets are routed here, and text and graphics source information packets
     * to dataListModel; both lists drop entries when a source unavailability packet arrives.
     */
    public final SourceListModel eventListModel;
    public final SourceListModel dataListModel;

    /**
     * Create a new DataSourcesListModel that connects to the remote daemon via
     * the connection manager.
     */
    public DataSourcesListModel(ConnectionManager cm) throws IOException {
        // The manager and both list models must exist before connectToSourceDaemon runs, because
        // it reads connectionManager and registers this object, whose handlers write into the
        // lists. That call loops until a connection is made, so this constructor can block for a
        // long time.
        connectionManager = cm;
        eventListModel = new SourceListModel();
        dataListModel = new SourceListModel();
        connectToSourceDaemon();
    }

    /**
     * Create a new DataSourcesListModel that uses an already connected source
     * protocol object.
     */
    public DataSourcesListModel(SourceProtocol sp) throws IOException {
        eventListModel = new SourceListModel();
        dataListModel = new SourceListModel();
        // With no connection manager, connectionClosed leaves the connection closed instead of
        // reconnecting.
        connectionManager = null;
        sourceDaemon = sp;
        // The handler is registered before the two notification requests are sent, so replies to
        // them can reach this object.
        sp.addListener(this);
        sourceDaemon.dataSourceNotificationRequest();
    	sourceDaemon.eventSourceNotificationRequest();
    }

    /**
     * Sorted list of packets maintained with Collections.binarySearch, so stored elements must be
     * mutually Comparable and the list stays in their natural order. Its methods synchronize on
     * this inner model, not on the outer DataSourcesListModel.
     */
    public class SourceListModel extends AbstractListModel {
        
    	 /**
    	  * Raw list of packet objects in sorted order; after construction it is read and written
    	  * only inside synchronized methods.
    	  */
    	 private ArrayList sources;
    	
        public SourceListModel() {
        	sources = new ArrayList();
        }
        
    	public synchronized Object getElementAt( int i ) {
            return sources.get( i);
        }
    	
    	/**
    	 * Scans linearly, comparing each stored packet with the label through the packet's equals;
    	 * when more than one matches, the last index wins. Returns null when none matches,
    	 * including on an empty list.
    	 */
    	public synchronized Object getElement(String label) {
    		int index = -1;
    		
    		for( int i = 0; i < sources.size(); i++ ) {
    			if( sources.get(i).equals(label) )
    				index = i;
    		}
    		
        	if( index > -1 )
        		return sources.get( index );
        	
        	return null;
    	}
    	
        /**
         * getSize, required by ListModel, and size return the same count.
         */
        public synchronized int getSize() {
            return sources.size();
        }
        
        public synchronized int size() {
            return sources.size();
        }

        /* (non-Javadoc)
         * @see com.seltanex.protocols.events.EventsPacketHandler#descriptionPacket(com.seltanex.protocols.events.EventsEventDescriptionPacket)
         */
        public synchronized void descriptionPacket(EventsEventDescriptionPacket p) {
        	// Like its sibling handlers, this method is synchronized with the readers and other
        	// writers of sources.
        	int index = Collections.binarySearch(sources, p);
        	// A non-negative index means an equal packet is already stored, so it is replaced in
        	// place and listeners get a change event. Otherwise binarySearch returned -(insertion
        	// point) - 1. Example: with three stored packets where p sorts between the second and
        	// third, the search returns -3, so index becomes 2 and p is inserted there, keeping
        	// the list sorted.
        	if ( index >= 0 ) {
        		sources.set(index, p);
        		fireContentsChanged(this, index, index);
        	} else {
        		index = -( index + 1 );
        		sources.add( index, p );
        		fireIntervalAdded( this, index, index );
        	}
        }

        /* (non-Javadoc)
         * @see com.seltanex.protocols.events.EventsPacketHandler#textSourceInformationPacket(com.seltanex.protocols.events.EventsTextSourceInformationPacket)
         */
        public synchronized void textSourceInformationPacket( EventsTextSourceInformationPacket p ) {
        	// Same replace-or-insert logic as descriptionPacket, applied to text source
        	// information.
        	int index = Collections.binarySearch(sources, p);
        	if ( index >= 0 ) {
        		sources.set(index, p);
        		fireContentsChanged(this, index, index);
        	} else {
        		index = -( index + 1 );
        		sources.add( index, p );
        		fireIntervalAdded( this, index, index );
        	}
        }

        /* (non-Javadoc)
         * @see com.seltanex.protocols.events.EventsPacketHandler#graphicsSourceInformationPacket(com.seltanex.protocols.events.EventsGraphicsSourceInformationPacket)
         */
        public synchronized void graphicsSourceInformationPacket( EventsGraphicsSourceInformationPacket p ) {
        	// Graphics and text information share the data list, so their relative order comes
        	// from how the packets compare.
        	int index = Collections.binarySearch(sources, p);
        	if ( index >= 0 ) {
        		sources.set(index, p);
        		fireContentsChanged(this, index, index);
        	} else {
        		index = -(index+1);
	            sources.add( index, p );
	            fireIntervalAdded( this, index, index );
        	}
        }

        /* (non-Javadoc)
         * @see com.seltanex.protocols.events.EventsPacketHandler#sourceUnavailablePacket(com.seltanex.protocols.events.EventsSourceUnavailablePacket)
         */
        public synchronized void sourceUnavailablePacket( EventsSourceUnavailablePacket p ) {
        	// Removes the stored packet that compares equal to the notice and fires a removal
        	// event; when none matches, nothing changes and no event fires.
        	int index = Collections.binarySearch(sources, p);
        	if ( index >= 0 ) {
        		sources.remove(index);
        		fireIntervalRemoved(this, index, index);
        	}
        }
    }

    /**
     * This allows the object to be an EventsPacketHandler so that it can fill
     * the list with the values it gets from the source daemon.
     */
 
    /* (non-Javadoc)
     * @see com.seltanex.protocols.events.EventsPacketHandler#descriptionPacket(com.seltanex.protocols.events.EventsEventDescriptionPacket)
     */
    public void descriptionPacket( EventsEventDescriptionPacket p ) {
        eventListModel.descriptionPacket(p);
    }

    /* (non-Javadoc)
     * @see com.seltanex.protocols.events.EventsPacketHandler#textSourceInformationPacket(com.seltanex.protocols.events.EventsTextSourceInformationPacket)
     */
    public void textSourceInformationPacket( EventsTextSourceInformationPacket p ) {
        dataListModel.textSourceInformationPacket(p);
    }

    /* (non-Javadoc)
     * @see com.seltanex.protocols.events.EventsPacketHandler#graphicsSourceInformationPacket(com.seltanex.protocols.events.EventsGraphicsSourceInformationPacket)
     */
    public void graphicsSourceInformationPacket( EventsGraphicsSourceInformationPacket p ) {
        dataListModel.graphicsSourceInformationPacket(p);
    }

    /* (non-Javadoc)
     * @see com.seltanex.protocols.events.EventsPacketHandler#sourceUnavailablePacket(com.seltanex.protocols.events.EventsSourceUnavailablePacket)
     */
    public synchronized void sourceUnavailablePacket( EventsSourceUnavailablePacket p ) {
    	// Both lists are asked, since a miss in either changes nothing.
    	eventListModel.sourceUnavailablePacket(p);
    	dataListModel.sourceUnavailablePacket(p);
    }

	/**
	 * The remaining handler methods ignore their packets; only the four methods above change the
	 * lists.
	 */
	public void filterPacket(EventsFilterPacket p) {
	}

	public void filterCancellationPacket(EventsFilterCancellationPacket p) {
	}

	public void eventPacket(EventsEventPacket p) {
	}


	public void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket p) {
	}

	public void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket p) {
	}

	public void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket p) {
	}

	public void argumentPacket(EventsArgumentPacket p) {
	}

	public void dataRequestPacket(EventsDataRequestPacket p) {
	}

	public void textDataPacket(EventsTextDataPacket p) {
	}

	public void graphicsDataPacket(EventsGraphicsDataPacket p) {
	}

	public void notificationPacket(EventsEventSourceNotificationRequestPacket p) {
	}

	public void notificationPacket(EventsDataSourceNotificationRequestPacket p) {
	}

	public void invalidArgumentPacket(EventsInvalidArgumentPacket p) {
	}

	public void subscriptionPacket(EventsDataSourceSubscriptionPacket p) {
	}

	public void subscriptionPacket(EventsFilterPacket p) {
	}

	public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p) {
	}

	public void subscriptionCancellationPacket(EventsFilterCancellationPacket p) {
	}

	public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket p) {
	}

	public void connectionClosed() {
		// If we are operating through a connection manager, then we try
		// to reconnect.
		if ( connectionManager != null ) {
			// Clearing the proxy is what lets the loop in connectToSourceDaemon run again; left
			// set, the loop would return at once.
			sourceDaemon = null;
			connectToSourceDaemon();
		}
	}

	public void connectionOpened() {
	}

	/**
	 * Loops until sourceDaemon is set, blocking the calling thread meanwhile; it synchronizes on
	 * the outer object, so concurrent attempts run one after another.
	 */
	private final synchronized void connectToSourceDaemon() {
    	
    	while ( sourceDaemon == null ) {
        	ConnectionManagerConnection c = null;
    	    try
    	    {
    	        // The service on 30101 is tried first; a protocol version above zero keeps that
    	        // connection, registers this object and sends both notification requests.
    	        c = connectionManager.getConnection(30101);
                sourceDaemon = new SourceProtocol(connectionManager, connectionManager.challengeResponseSecret, false, true, false);
    	        sourceDaemon.connect(c);
    	        sourceDaemon.start();
    	        if(sourceDaemon.getProtocolVersion() > 0)
                {
                    sourceDaemon.addListener(this);
                    sourceDaemon.dataSourceNotificationRequest();
                    sourceDaemon.eventSourceNotificationRequest();
                }
                else
                {
                    //Handle the fail over case.
                    c = connectionManager.getConnection(30401);
                    sourceDaemon = new SourceProtocol(connectionManager, connectionManager.challengeResponseSecret, false, true, false);
                    sourceDaemon.connect(c);
                    sourceDaemon.start();
                    // On the alternate connection only the handler is registered; no notification
                    // requests are sent.
                    sourceDaemon.addListener(this);
                }
            }
            catch (IOException ex) {
                // An IOException in either attempt disconnects the connection most recently
                // obtained and clears the proxy, so the loop tries again.
                if ( c != null )
                    c.disconnect();
                sourceDaemon = null;
                ex.printStackTrace();
            }

            // After a failure it waits 10000 ms before retrying; an interrupt only cuts the wait
            // short and does not end the loop.
            if ( sourceDaemon == null ) {
            	try {
            		Thread.sleep(10000);
            	}
            	catch (InterruptedException ex) {
            		// We woke up, better see if we need to do something
            	}
            }
    	}
    }
}
