/*
 * Librarian endpoint built on SolartechProtocol. readPacket takes one type byte, decodes the
 * matching packet object from the input stream and passes it to dispatchPacket. dispatchPacket
 * runs the packet on every registered LibrarianPacketHandler, then records it in the optional
 * connection log. Outgoing packets go through send or one of the typed helpers. Each helper first
 * calls waitForVersionNegotiation, then writes and flushes while holding sendLock, so packets from
 * different threads are never interleaved on the stream. The listener list is shared by reading,
 * registration and connection events, and all of these synchronize on the list itself.
 */
package com.seltanex.protocols.librarian;

import com.seltanex.formats.Sequence;
import com.seltanex.net.Reconnector;
import com.seltanex.protocols.SolartechProtocol;
import com.seltanex.solarnet.ConnectionLog;

import java.io.IOException;
import java.util.ArrayList;

public class LibrarianProtocol extends SolartechProtocol
{
	/**
	 * List of handlers waiting for packets from this protocol.
	 */
	protected ArrayList<LibrarianPacketHandler> listeners = new ArrayList<>();
    		    
    /**
     * Every constructor copies this into MAXIMUM_PROTOCOL_VERSION. send(LibrarianPacket) also
     * passes it to LibrarianPacket.write as the format version, whereas the typed helpers pass the
     * negotiated protocolVersion.
     */
    private final static int VERSION = 1;
    
    /**
     * Held around each write and its flush, so one packet's bytes are complete on the stream
     * before another sender can start.
     */
    private final Object sendLock = new Object();
    
	/**
	 * Client mode with no secret and no reconnector. The handler is appended directly, so unlike
	 * addListener, setProtocolHandler is not called on it.
	 */
	protected LibrarianProtocol(LibrarianPacketHandler packetHandler)
	{
		super(null, null, false, false);
		isServer = false;
        
        this.MAXIMUM_PROTOCOL_VERSION=VERSION;
        
		listeners.add(packetHandler);
	}
	
	/**
	 * Only this constructor sets protocolVersion to -1 explicitly. The other constructors leave it
	 * to whatever SolartechProtocol sets.
	 */
	protected LibrarianProtocol()
	{
		super(null, null, false, false);
		isServer = false;
        protocolVersion = -1;
        this.MAXIMUM_PROTOCOL_VERSION=VERSION;
	}

	/**
	 * Passes waitForConnect as false and registers no listener. Handlers must be added later
	 * through addListener, and any packet dispatched before that reaches no one.
	 */
	public LibrarianProtocol(Reconnector cm, byte[] secret, boolean isServer, boolean canRestart)
	{
		super(secret, cm, canRestart, false);
		this.isServer = isServer;
        
        this.MAXIMUM_PROTOCOL_VERSION=VERSION;
	}
	
	/**
	 * Registration goes through addListener, so the handler's setProtocolHandler receives this
	 * protocol before any packet can be dispatched.
	 */
	public LibrarianProtocol(Reconnector cm, byte[] secret, boolean isServer, boolean canRestart, boolean waitForConnect, LibrarianPacketHandler packetHandler)
	{
		super(secret, cm, canRestart, waitForConnect);
		this.isServer = isServer;
        
        this.MAXIMUM_PROTOCOL_VERSION=VERSION;
        
		addListener(packetHandler);
	}
	
	@Override
	public void readPacket() throws IOException
	{
        // The only branch is default, so every version uses the same framing: an unsigned type
        // byte from 0 to 255, followed by that packet's body.
        switch(protocolVersion)
        {
        default:
            // readUnsignedByte throws EOFException at end of stream, so a closed connection ends
            // the read before any dispatch.
            int type = in.readUnsignedByte();
            
		// Type codes follow the case values. For example, byte 0x15 is 21 and selects
		// LibrarianRenameLibraryPacket, which matches that class's PACKET_TYPE and the literal in
		// its writePacket.
		switch(type)
		{
		case 0:
			dispatchPacket(new LibrarianItemInsertionPacket(in));
			break;
		case 1:
			dispatchPacket(new LibrarianLibraryItemInsertionPacket(in));
			break;
		case 2:
			dispatchPacket(new LibrarianItemRequestPacket(in));
			break;
		case 3:
			dispatchPacket(new LibrarianLibraryItemRequestPacket(in));
			break;
		case 4:
			dispatchPacket(new LibrarianItemListRequestPacket(in));
			break;
		case 5:
			dispatchPacket(new LibrarianLibraryItemListRequestPacket(in));
			break;
		case 6:
			dispatchPacket(new LibrarianItemListPacket(in));
			break;
		case 7:
			dispatchPacket(new LibrarianLibraryItemListPacket(in));
			break;
		case 8:
			dispatchPacket(new LibrarianItemDeletionPacket(in));
			break;
		case 9:
			dispatchPacket(new LibrarianLibraryItemDeletionPacket(in));
			break;
		case 10:
			dispatchPacket(new LibrarianLibraryCreationPacket(in));
			break;
		case 11:
			dispatchPacket(new LibrarianLibraryDeletionPacket(in));
			break;
		case 12:
			dispatchPacket(new LibrarianActiveLibraryQueryPacket(in));
			break;
		case 13:
			dispatchPacket(new LibrarianActiveLibraryPacket(in));
			break;
		case 14:
			dispatchPacket(new LibrarianLibraryFontRestrictionListPacket(in));
			break;
		case 15:
			dispatchPacket(new LibrarianLibraryFontRestrictionListInsertionPacket(in));
			break;
		case 16:
			dispatchPacket(new LibrarianLibraryFontRestrictionListDeletionPacket(in));
			break;
		case 17:
			dispatchPacket(new LibrarianLibraryFontRestrictionListQueryPacket(in));
			break;
		case 18:
			dispatchPacket(new LibrarianInsertionAcknowledgementPacket(in));
			break;
		case 19:
			dispatchPacket(new LibrarianDeletionAcknowledgementPacket(in));
			break;
		case 20:
			dispatchPacket(new LibrarianErrorPacket(in));
			break;
		
		case 21:
			dispatchPacket(new LibrarianRenameLibraryPacket(in));
			break;
		
		case 22:
			dispatchPacket(new LibrarianLibraryReadOnlyFlagPacket(in));
			break;
		
		case 23:
			dispatchPacket(new LibrarianLibraryReadOnlyFlagQueryPacket(in));
			break;
			
		case 24:
			dispatchPacket(new LibrarianSpecialEffectsEnabledPacket(in));
			break;
		case 25:
			dispatchPacket(new LibrarianSpecialEffectsEnabledQueryPacket(in));
			break;
			
		case 26:
			dispatchPacket(new LibrarianAuxiliaryLibraryAttachmentPacket(in));
			break;
		case 27:
			dispatchPacket(new LibrarianAuxiliaryLibraryDetachmentPacket(in));
			break;
		case 28:
			dispatchPacket(new LibrarianAuxiliaryLibraryListQueryPacket(in));
			break;
		case 29:
			dispatchPacket(new LibrarianAuxiliaryLibraryListPacket(in));
			break;
		case 30:
			dispatchPacket(new LibrarianLibraryListRequestPacket(in));
			break;
		case 31:
			dispatchPacket(new LibrarianLibraryListPacket(in));
			break;
		case 32:
			dispatchPacket(new LibrarianNoSuchSequencePacket(in));
			break;
		// LibrarianRevisionNumberPacket.PACKET_TYPE is the constant 0x21, which is 33, the code
		// right after 32. It is static final, so it can serve as a case label.
		case LibrarianRevisionNumberPacket.PACKET_TYPE:
			dispatchPacket(new LibrarianRevisionNumberPacket(in));
			break;
		// Any byte above 33 ends the read with IOException, and nothing is dispatched or logged
		// for that packet.
		default:
			throw new IOException("Unsupported packet!");
		};
        }//End case
	}

	/**
	 * Called when a packet has been read from the protocol's connection.
	 * It dispatches the packet to every packetHandler that the protocol knows about.
	 */
	public void dispatchPacket(LibrarianPacket packet)
	{
		// Handlers run while the list lock is held. A thread calling addListener, removeListener
		// or a connection callback waits until every handler has finished with this packet.
		synchronized(listeners)
		{
			for(LibrarianPacketHandler l : listeners)
			{
				// Exceptions are caught one handler at a time, so a failing handler neither stops
				// the remaining handlers nor stops the logging below.
				try
				{
					packet.runHandler(l);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		// Logging happens after all handlers have run. A rename of "a" to "b" is logged as
		// "LibrarianRenameLibraryPacket: {a,b}".
		if(connectionLog != null)
		{
			connectionLog.readPacket(packet.getClass().getSimpleName()+": "+packet.toString());
		}
	}

	/**
	 * Adds another listener to the protocol.
	 */
	public synchronized void addListener(LibrarianPacketHandler handler)
	{
		synchronized(listeners)
		{
			if(!listeners.contains(handler)) // Don't register the same handler twice.
				listeners.add(handler);
			// This runs even when the handler was already registered, so registering the same
			// handler again rebinds it to this protocol without adding a second entry.
			handler.setProtocolHandler(this);
		}
	}

	/**
	 * Removes a listener from the protocol.
	 */
	public synchronized void removeListener(LibrarianPacketHandler handler)
	{
		synchronized(listeners)
		{
			// Removing a handler that is not registered changes nothing. A removal waits for any
			// dispatch in progress to finish.
			listeners.remove(handler);
		}
	}
	
	/**
	 * Each listener's librarianConnectionOpened runs in list order, and exceptions are printed so
	 * the later listeners are still notified.
	 */
	@Override
	public void connectionOpened()
	{
		synchronized(listeners)
		{
			for(LibrarianPacketHandler l : listeners)
			{
				try
				{
					l.librarianConnectionOpened();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Works the same way as connectionOpened, calling librarianConnectionClosed on each listener.
	 */
	@Override
	public void connectionClosed()
	{
		synchronized(listeners)
		{
			for(LibrarianPacketHandler l : listeners)
			{
				try
				{
					l.librarianConnectionClosed();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	// Packet sending functions.
	
	public synchronized void send(LibrarianPacket p) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            p.write(out, VERSION);    
            out.flush();
        }    
    }
	
	/**
	 * Each typed helper follows the same steps: wait for negotiation, write through the packet
	 * class's static writePacket using the negotiated protocolVersion, then flush. No packet
	 * object is created. For example, renameLibrary("a","b") writes 0x15 followed by "a" and "b".
	 */
	public synchronized void requestLibraryList() throws IOException
	{
	    waitForVersionNegotiation();
	    
	    synchronized(sendLock)
        {
	        LibrarianLibraryListRequestPacket.writePacket(out, this.protocolVersion);
	        out.flush();
        }
	}
	
	public synchronized void sendLibraryList(String[] libraryList) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            LibrarianLibraryListPacket.writePacket(out, this.protocolVersion, libraryList);
            out.flush();
        }
    }
    
    public synchronized void sendItem(Sequence item) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            LibrarianItemInsertionPacket.writePacket(out, this.protocolVersion, item);
            out.flush();
        }
    }

    public synchronized void acknowledgeInsertion(String libraryName, String title) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            LibrarianInsertionAcknowledgementPacket.writePacket(out, this.protocolVersion, libraryName, title);
            out.flush();
        }
    }

    public synchronized void sendLibraryItem(String library, Sequence item) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            // The static writer takes the item before the library name, the reverse of this
            // method's parameters.
            LibrarianLibraryItemInsertionPacket.writePacket(out, this.protocolVersion, item, library);
            out.flush();
        }
    }

    public synchronized void requestItem(String title) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            LibrarianItemRequestPacket.writePacket(out, this.protocolVersion, title);
            out.flush();
        }
    }
    
    public synchronized void requestLibraryItem(String library, String title) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            // The title is passed before the library, unlike this method's parameter order.
            LibrarianLibraryItemRequestPacket.writePacket(out, this.protocolVersion, title, library);
            out.flush();
        }
    }

    public synchronized void requestItemList() throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            LibrarianItemListRequestPacket.writePacket(out, this.protocolVersion);
            out.flush();
        }
    }

    public synchronized void requestLibraryItemList(String libraryName) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            LibrarianLibraryItemListRequestPacket.writePacket(out, this.protocolVersion, libraryName);
            out.flush();
        }
    }

    public synchronized void sendItemList(String[] itemList) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            LibrarianItemListPacket.writePacket(out, this.protocolVersion, itemList);
            out.flush();
        }
    }

    public synchronized void sendLibraryItemList(String libraryName, String[] itemList) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            LibrarianLibraryItemListPacket.writePacket(out, this.protocolVersion, itemList, libraryName);
            out.flush();
        }
    }
    
    public synchronized void deleteItem(String title) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            LibrarianItemDeletionPacket.writePacket(out, this.protocolVersion, title);
            out.flush();
        }
    }
    
    public synchronized void deleteLibraryItem(String libraryName, String title) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            LibrarianLibraryItemDeletionPacket.writePacket(out, this.protocolVersion, title, libraryName);
            out.flush();
        }
    }
    
    public synchronized void createLibrary(String libraryName) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            LibrarianLibraryCreationPacket.writePacket(out, this.protocolVersion, libraryName);
            out.flush();
        }
    }
    
    public synchronized void deleteLibrary(String libraryName) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            LibrarianLibraryDeletionPacket.writePacket(out, this.protocolVersion, libraryName);
            out.flush();
        }
    }
    
    public synchronized void renameLibrary(String oldName, String newName) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            LibrarianRenameLibraryPacket.writePacket(out, this.protocolVersion, oldName, newName);
            out.flush();
        }
    }
    
    public synchronized void queryActiveLibrary() throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            LibrarianActiveLibraryQueryPacket.writePacket(out, this.protocolVersion);
            out.flush();
        }
    }
    
    public synchronized void setActiveLibrary(String libraryName) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            LibrarianActiveLibraryPacket.writePacket(out, this.protocolVersion, libraryName);
            out.flush();
        }
    }

    public synchronized void sendFontRestrictionList(String libraryName, String[] fontRestrictionList) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            // The list comes before the library name. The same reordering applies to the font,
            // auxiliary-library and item-list writers below.
            LibrarianLibraryFontRestrictionListPacket.writePacket(out, this.protocolVersion, fontRestrictionList, libraryName);
            out.flush();
        }
    }
    
    public synchronized void queryFontRestrictionList(String libraryName) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            LibrarianLibraryFontRestrictionListQueryPacket.writePacket(out, this.protocolVersion, libraryName);
            out.flush();
        }
    }

    public synchronized void addFontToRestrictionList(String libraryName, String fontName) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            LibrarianLibraryFontRestrictionListInsertionPacket.writePacket(out, this.protocolVersion, fontName, libraryName);
            out.flush();
        }
    }
    
    public synchronized void removeFontFromRestrictionList(String libraryName, String fontName) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            LibrarianLibraryFontRestrictionListDeletionPacket.writePacket(out, this.protocolVersion, fontName, libraryName);
            out.flush();
        }
    }
    
    public synchronized void acknowledgeDeletion(String libraryName, String title) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            LibrarianDeletionAcknowledgementPacket.writePacket(out, this.protocolVersion, libraryName, title);
            out.flush();
        }
    }
    
    public synchronized void sendError(int errorCode, String error) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            LibrarianErrorPacket.writePacket(out, this.protocolVersion, errorCode, error);
            out.flush();
        }
    }

    public synchronized void sendReadOnly(String libraryName, boolean newValue) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            LibrarianLibraryReadOnlyFlagPacket.writePacket(out, this.protocolVersion, libraryName, newValue);
            out.flush();
        }
    }

    public synchronized void queryReadOnly(String libraryName) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            LibrarianLibraryReadOnlyFlagQueryPacket.writePacket(out, this.protocolVersion, libraryName);
            out.flush();
        }
    }
    
    public synchronized void sendSpecialEffectsEnabled(String libraryName, boolean newValue) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            LibrarianSpecialEffectsEnabledPacket.writePacket(out, this.protocolVersion, libraryName, newValue);
            out.flush();
        }
    }
    
    public synchronized void querySpecialEffectsEnabled(String libraryName) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            LibrarianSpecialEffectsEnabledQueryPacket.writePacket(out, this.protocolVersion, libraryName);
            out.flush();
        }
    }

    public synchronized void sendAuxiliaryLibraryList(String primaryLibraryName, String[] auxiliaryLibraryList) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            LibrarianAuxiliaryLibraryListPacket.writePacket(out, this.protocolVersion, auxiliaryLibraryList, primaryLibraryName);
            out.flush();
        }
    }

    public synchronized void queryAuxiliaryLibraryList(String primaryLibraryName) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            LibrarianAuxiliaryLibraryListQueryPacket.writePacket(out, this.protocolVersion, primaryLibraryName);
            out.flush();
        }
    }
    
    public synchronized void attachAuxiliaryLibrary(String primaryLibraryName, String auxiliaryLibraryName) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            LibrarianAuxiliaryLibraryAttachmentPacket.writePacket(out, this.protocolVersion, auxiliaryLibraryName, primaryLibraryName);
            out.flush();
        }
    }
    
    public synchronized void detachAuxiliaryLibrary(String primaryLibraryName, String auxiliaryLibraryName) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            LibrarianAuxiliaryLibraryDetachmentPacket.writePacket(out, this.protocolVersion, auxiliaryLibraryName, primaryLibraryName);
            out.flush();
        }
    }

    public synchronized void noSuchSequence(String libraryName, String sequenceName) throws IOException
    {
        waitForVersionNegotiation();
        
        synchronized(sendLock)
        {
            LibrarianNoSuchSequencePacket.writePacket(out, this.protocolVersion, libraryName, sequenceName);
            out.flush();
        }
    }

    public synchronized void notifyOfRevisionIfSupported(int revisionID) throws IOException
    {
        waitForVersionNegotiation();
        // Below version 11 this returns without sending anything. It never reaches writePacket,
        // which throws IllegalArgumentException for those versions.
        if (this.protocolVersion >= 11)
        {
            System.out.println("Notifying of revision.");
            synchronized(sendLock)
            {
                LibrarianRevisionNumberPacket.writePacket(out, this.protocolVersion, revisionID);
                out.flush();
            }
        }
    }    
    
    // Log functions.
    
    private ConnectionLog connectionLog = null;
    
    /**
     * Passing null turns off logging. dispatchPacket, log and logReadPacket each check for null
     * before every use.
     */
    public final void setConnectionLog(ConnectionLog log)
    {
    	this.connectionLog = log;
    }
    
	/**
	 * The format and arguments go to ConnectionLog.log unchanged. With no log set, the call does
	 * nothing.
	 */
	protected final void log(String format, Object... args)
	{
		if(connectionLog != null)
		{
			connectionLog.log(format, args);
		}
	}
	
	/**
	 * Records a caller-built description, whereas dispatchPacket builds its own entry from the
	 * class name and toString.
	 */
	protected final void logReadPacket(String desc)
	{
		if(connectionLog != null)
		{
			connectionLog.readPacket(desc);
		}
	}
    
    public String toString()
    {
        return "LibrarianProtocol";
    }
	
}
